/*
 * Process-wide holder for five integer version parts, split into rack and system major/minor plus
 * a revision. It has no Gson annotations, so callers fill it through the setters.
 */
package com.elnelor.mobile.ccpanel.model;

public class EhxVersionData {

    /**
     * Eager single instance; each caller of getInstance reads and writes the same fields.
     */
    private static EhxVersionData ehxVersionDataObject = new EhxVersionData();

    /**
     * Every part is a primitive int, so it reads 0 until set, and 0 cannot be told apart from an
     * unset part.
     */
    private int rackMajor;
    private int rackMinor;
    private int revision;
    private int systemMajor;
    private int systemMinor;

    public int getRackMajor() {
        return rackMajor;
    }

    public void setRackMajor(int rackMajor) {
        this.rackMajor = rackMajor;
    }

    public int getRackMinor() {
        return rackMinor;
    }

    public void setRackMinor(int rackMinor) {
        this.rackMinor = rackMinor;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public int getSystemMajor() {
        return systemMajor;
    }

    public void setSystemMajor(int systemMajor) {
        this.systemMajor = systemMajor;
    }

    public int getSystemMinor() {
        return systemMinor;
    }

    public void setSystemMinor(int systemMinor) {
        this.systemMinor = systemMinor;
    }

    public static EhxVersionData getInstance(){
        return ehxVersionDataObject;
    }

}
