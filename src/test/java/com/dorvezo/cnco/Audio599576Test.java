/*
 * Inherits every ScreenTest check unchanged and points them at the Audio599576 screen with three
 * rows.
 */
package com.dorvezo.cnco;

public class Audio599576Test extends ScreenTest {
    @Override
    protected String screenName() {
        return "com.dorvezo.cnco.Audio599576";
    }

    @Override
    protected int rowCount() {
        return 3;
    }
}
