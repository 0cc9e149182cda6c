/*
 * Empty public class that declares no fields, constructors or methods.
 */
package com.jalsatec.usb;

public class USBManager {
}
