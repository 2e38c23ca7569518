/*
 * Top-level dispatcher for broadcast strings: data and buffer broadcasts are parsed and stored
 * here, while any "Record: " broadcast is passed on to the cached-record dispatcher.
 */
package com.sollaria.eldblelib;

class ProcessEldData {
	
	// Identifies the broadcast type by its prefix and stores the parsed record.
	protected static EldBroadcastTypes IdentifyBroadcastType ( String strBroadcast ) {
		if( strBroadcast.indexOf( "Data: " ) == 0 ) {
			EldDataRecord record = new EldDataRecord ( strBroadcast );
			EldLatestRecords.getInstance().updateDataRecord( record );
			return EldBroadcastTypes.ELD_DATA_RECORD;
		}
		if( strBroadcast.indexOf( "Buffer: " ) == 0 ) {
			EldBufferRecord record = new EldBufferRecord ( strBroadcast );
			EldLatestRecords.getInstance().updateBufferRecord( record );
			return EldBroadcastTypes.ELD_BUFFER_RECORD;
		}
		if( strBroadcast.indexOf( "Record: " ) == 0 ) {
			// The cached subtype it returns is dropped, so even an unrecognised "Record: " string
			// reports ELD_CACHED_RECORD.
			ProcessEldCachedDataRecord.IdentifyCachedRecordType( strBroadcast );
			return EldBroadcastTypes.ELD_CACHED_RECORD;
		}
		
		return EldBroadcastTypes.ELD_UNKNOWN;
	}	
}
