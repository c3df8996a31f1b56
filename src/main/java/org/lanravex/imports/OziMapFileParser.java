/*
 * Reads an OziExplorer calibration file line by line once, at construction, and keeps the image
 * base name plus two pixel corners and two geographic corners for the getters. The first line
 * ending in ".jpg" fixes the image name, while for the MMPXY and MMPLL records with index 1 and 3
 * the last matching line wins. A value whose line never appears stays null, and read errors are
 * only logged, so callers must expect nulls.
 */
package org.lanravex.imports;

import android.graphics.Point;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import org.lanravex.objects.GPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OziMapFileParser {

    private static final Logger log = LoggerFactory.getLogger(OziMapFileParser.class);
    /**
     * Corners stay null until a matching line is read; MMPXY lines give pixel positions, MMPLL
     * lines geographic ones.
     */
    private Point upperLeftPointMap;
    private Point downRightPointMap;
    private GPoint upperLeftGPoint;
    private GPoint downRightGPoint;
    /**
     * Everything from the first ".jpg" on is cut off and any leading path is kept, e.g.
     * "maps\area.jpg" gives "maps\area".
     */
    private String oziMapImgName;

    public OziMapFileParser(File oziMapFile) {
        parseOziMapFile(oziMapFile);
    }

    private void parseOziMapFile(File oziMapFile) {
        FileReader reader = null;
        BufferedReader breader = null;
        // The outer catch covers failing to open the file (FileNotFoundException is an
        // IOException), the inner one failing reads; either way fields parsed so far are kept.
        try {
            reader = new FileReader(oziMapFile);
            breader = new BufferedReader(reader);
            String s = "";
            try {
                while ((s = breader.readLine()) != null) {
                    // The null check makes the first ".jpg" line win over later ones.
                    if (s.endsWith(".jpg") && (oziMapImgName == null)) {
                        int indOfJpg = s.indexOf(".jpg");
                        oziMapImgName = s.substring(0, indOfJpg);
                    }
                    if (s.startsWith("MMPXY,1")) {
                        upperLeftPointMap = parsePoint(s);
                    }
                    if (s.startsWith("MMPXY,3")) {
                        downRightPointMap = parsePoint(s);
                    }
                    if (s.startsWith("MMPLL,1")) {
                        upperLeftGPoint = parseGeoPoint(s);
                    }
                    if (s.startsWith("MMPLL,3")) {
                        downRightGPoint = parseGeoPoint(s);
                    }
                }
            } catch (IOException e) {
                log.error("Invalid OziExplorer file.");
            }
        } catch (IOException e) {
            log.error("Invalid OziExplorer file.");
        } finally {
            // Both readers are closed in finally, so the file is released whether parsing finished
            // or failed.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (breader != null) {
                    breader.close();
                }
            } catch (IOException e) {
                log.error("Got error ", e);
            }
        }
    }

    /**
     * Skips the record tag and index tokens and reads the next two as integers, e.g.
     * "MMPXY,3,4000,3000" yields Point(4000, 3000). Fewer than four fields throws
     * NoSuchElementException and non-integer text throws NumberFormatException; neither is caught
     * in this class.
     */
    private Point parsePoint(String s) {
        StringTokenizer strTok = new StringTokenizer(s, ",");
        strTok.nextElement();
        strTok.nextElement();
        String elX = (String) strTok.nextElement();
        String elY = (String) strTok.nextElement();

        return new Point(Integer.parseInt(elX), Integer.parseInt(elY));
    }

    /**
     * Same token layout as parsePoint, but the third and fourth fields are parsed as floats and
     * passed to GPoint in that order with 0 as the third argument, e.g. "MMPLL,3,12.5,47.25" gives
     * GPoint(12.5f, 47.25f, 0f).
     */
    private GPoint parseGeoPoint(String s) {
        StringTokenizer strTok = new StringTokenizer(s, ",");
        strTok.nextElement();
        strTok.nextElement();
        String elX = (String) strTok.nextElement();
        String elY = (String) strTok.nextElement();

        return new GPoint(Float.parseFloat(elX), Float.parseFloat(elY), 0f);
    }

    /**
     * Null when the file had no MMPXY,1 line or could not be read.
     */
    public Point getUpperLeftPointMap() {
        return upperLeftPointMap;
    }

    public Point getDownRightPointMap() {
        return downRightPointMap;
    }

    /**
     * Null when the file had no MMPLL,1 line or could not be read.
     */
    public GPoint getUpperLeftGPoint() {
        return upperLeftGPoint;
    }

    public GPoint getDownRightGPoint() {
        return downRightGPoint;
    }

    public String getOziMapImgName() {
        return oziMapImgName;
    }
}
