package bof.complexreport.base.core;

import bof.complexreport.report.PaperSize;

/**
 * Shared constants: the predefined paper sizes offered by the page-setup dialog, rows of
 * {String name, PaperSize size (inches)}.
 */
public final class BaseCoreConstants {

    private BaseCoreConstants() {
    }

    public static final Object[][] PaperSizeNameSizeArray = {
            { "Letter", PaperSize.PAPERSIZE_LETTER },
            { "Legal", PaperSize.PAPERSIZE_LEGAL },
            { "Tabloid", PaperSize.PAPERSIZE_TABLOID },
            { "A3", PaperSize.PAPERSIZE_A3 },
            { "A4", PaperSize.PAPERSIZE_A4 },
            { "A5", PaperSize.PAPERSIZE_A5 },
            { "A6", PaperSize.PAPERSIZE_A6 },
            { "B4", PaperSize.PAPERSIZE_B4 },
            { "B5", PaperSize.PAPERSIZE_B5 },
            { "Half Letter", PaperSize.PAPERSIZE_HALFLETTER },
            { "Ledger", PaperSize.PAPERSIZE_LEDGER },
            { "Note", PaperSize.PAPERSIZE_NOTE } };
}
