/*
 * Barcode formats a scan request can name; each label equals the constant's name, so toString and
 * name() give the same text.
 */
package com.a9.vs.marsoemlibrary;

public enum BarcodeType
{
    UPC_E   ("UPC_E"),
    UPC_A   ("UPC_A"),
    EAN_8   ("EAN_8"),
    EAN_13    ("EAN_13"),
    UPC_17      ("UPC_17"),
    EAN_18      ("EAN_18"),
    CODE_128  ("CODE_128")
    ;

    String label;

    BarcodeType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
