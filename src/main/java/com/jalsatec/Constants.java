package com.jalsatec;

public class Constants {

    /**
     * Minimum width of the level indicator panel.
     */
    public static int MIN_TABLO_WIDTH = 960;

    public static int TABLO_HEIGHT = 250; // Высота окна индикатора уровня

}
