/*
 * Empty public class that declares no fields, constructors or methods.
 */
package com.jalsatec.refactor.widget;

public class DefaultModeParameter {
}
