package ru.jallezo.mdf.impl;

import vellavex.utilities.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Diese Klasse sammelt Statistiken fuer eine Groessen-Berechnung
 */
public class MDFSizeCalculationStatistic {

    public static enum CalculatingSizeType {STRING, MDFRICHTEXT, COLLECTION};
    
    // je Typ: Anzahl der Eintraege und Summe der Groessen
    private Map<CalculatingSizeType, Pair<Integer, Long>> sizeByType = new HashMap<CalculatingSizeType, Pair<Integer,Long>>();

    // Ob auch mit Groesse 0 die Statistik aktualisiert wird
    private boolean includeZeroSizes = false;
    
    /**
     * Erstellt ein Statistiken Objekt
     * @param includeZeroSizes werden Groessen 0 in die Statistik aufgenommen
     */
    public MDFSizeCalculationStatistic(boolean includeZeroSizes) {
        this.includeZeroSizes = includeZeroSizes;
    }

    /**
     * Eintragen des Memory-Verbrauchs fuer einen Typ
     * @param type der Groessentyp
     * @param memoryUsage der bezogene Memory-Verbrauch
     */
    public void addMemorySizeForType(CalculatingSizeType type, long memoryUsage) {
        // With includeZeroSizes false, zero sizes are dropped so they do not pull the average
        // down.
        if ((memoryUsage==0) && (!includeZeroSizes))
        {
            return;
        }
        // Each type keeps a pair of entry count and total size, created on first use.
        Pair<Integer, Long> p = sizeByType.get(type);
        if (p==null)
        {
            // erstelle Pair
            p = new Pair<Integer, Long>(0, 0l);
            sizeByType.put(type, p);
        }
        p.setValue1(p.getValue1()+1);
        p.setValue2(p.getValue2()+memoryUsage);
    }

    /**
     * Durchschnitts Memory-Verbrauch fuer einen Typ
     * @param type der Groessentyp
     * @return durchschnitts Memory-Verbrauch des typs, 0 wenn keine Eintraege vorhanden
     */
    public long getAverageMemoryUsageByType(CalculatingSizeType type) {
        Pair<Integer, Long> p = sizeByType.get(type);
        if (p!=null)
        {
            // Integer division rounds down: 3 entries totaling 100 give 33. A pair always has a
            // count of at least 1, so there is no division by zero.
            return p.getValue2() / p.getValue1();
        }
        return 0;
    }

}
