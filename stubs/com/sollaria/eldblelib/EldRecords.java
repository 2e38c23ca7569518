// Stand-in for the Sollaria ELD vendor library (a device's library that can't be had here).
// The records ProcessEldData and ProcessEldCachedDataRecord build, and the latest of each.
package com.sollaria.eldblelib;

/**
 * Record types that only carry their broadcast line, and one shared holder keeping the latest
 * data, buffer and cached record, each replaced under the holder's lock.
 */
enum EldCachedDataRecordTypes {
    ELD_CACHED_POWERON_RECORD, ELD_CACHED_ENGINEON_RECORD, ELD_CACHED_ENGINEOFF_RECORD, ELD_CACHED_PERIODIC_RECORD, ELD_CACHED_UNKNOWN
}

class EldDataRecord extends EldBroadcast {
    EldDataRecord(String line) {
        super(line);
    }
}

class EldBufferRecord extends EldBroadcast {
    EldBufferRecord(String line) {
        super(line);
    }
}

class EldCachedDataRecord extends EldBroadcast {
    EldCachedDataRecord(String line) {
        super(line);
    }
}

class EldCachedPoweronRecord extends EldCachedDataRecord {
    EldCachedPoweronRecord(String line) {
        super(line);
    }
}

class EldCachedEngineonRecord extends EldCachedDataRecord {
    EldCachedEngineonRecord(String line) {
        super(line);
    }
}

class EldCachedEngineoffRecord extends EldCachedDataRecord {
    EldCachedEngineoffRecord(String line) {
        super(line);
    }
}

class EldCachedPeriodicRecord extends EldCachedDataRecord {
    EldCachedPeriodicRecord(String line) {
        super(line);
    }
}

class EldLatestRecords {
    private static final EldLatestRecords instance = new EldLatestRecords();
    EldDataRecord data;
    EldBufferRecord buffer;
    EldCachedDataRecord cached;

    static EldLatestRecords getInstance() {
        return instance;
    }

    synchronized void updateDataRecord(EldDataRecord record) {
        data = record;
    }

    synchronized void updateBufferRecord(EldBufferRecord record) {
        buffer = record;
    }

    synchronized void updateCachedDataRecord(EldCachedDataRecord record) {
        cached = record;
    }
}
