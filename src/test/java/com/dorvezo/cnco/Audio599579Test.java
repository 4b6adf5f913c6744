/*
 * Runs the inherited ManagedScreenTest checks on the Audio599579 screen.
 */
package com.dorvezo.cnco;

public class Audio599579Test extends ManagedScreenTest {
    @Override
    protected String screenName() {
        return "com.dorvezo.cnco.Audio599579";
    }
}
