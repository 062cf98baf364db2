package kr.co.talravo.engine.art;

/**
 * This interface contains constant values
 */
interface ArtConstants {
    /**
     * Platform line separator, used both to strip line breaks from scripts and to split sequence
     * text into lines.
     */
    static final String lineSeparator=System.getProperty("line.separator");
}
