/*
 * Points the inherited ManagedScreenTest checks at the Audio599584 screen.
 */
package com.dorvezo.cnco;

public class Audio599584Test extends ManagedScreenTest {
    @Override
    protected String screenName() {
        return "com.dorvezo.cnco.Audio599584";
    }
}
