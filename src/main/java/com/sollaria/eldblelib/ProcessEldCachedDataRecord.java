/*
 * Routes a cached-record string by its leading text to one of four record parsers, hands the
 * parsed object to the shared EldLatestRecords singleton, and reports which kind it was. A string
 * with no matching prefix is neither parsed nor stored.
 */
package com.sollaria.eldblelib;

class ProcessEldCachedDataRecord {
	
	// Identifies the cached record type by its prefix and stores the parsed record.
	protected static EldCachedDataRecordTypes IdentifyCachedRecordType( String strRecord ) {
		// indexOf(...) == 0 holds only when the prefix opens the string, so "Record: Poweron ..."
		// matches but " Record: Poweron" does not; a null argument throws.
		if( strRecord.indexOf( "Record: Poweron" ) == 0 ) {
			EldCachedPoweronRecord record = new EldCachedPoweronRecord ( strRecord );
			EldLatestRecords.getInstance().updateCachedDataRecord( record );
			return EldCachedDataRecordTypes.ELD_CACHED_POWERON_RECORD;
		}
		if( strRecord.indexOf( "Record: Engineon" ) == 0 ) {
			EldCachedEngineonRecord record = new EldCachedEngineonRecord ( strRecord );
			EldLatestRecords.getInstance().updateCachedDataRecord( record );
			return EldCachedDataRecordTypes.ELD_CACHED_ENGINEON_RECORD;
		}
		if( strRecord.indexOf( "Record: Engineoff" ) == 0 ) {
			EldCachedEngineoffRecord record = new EldCachedEngineoffRecord ( strRecord );
			EldLatestRecords.getInstance().updateCachedDataRecord( record );
			return EldCachedDataRecordTypes.ELD_CACHED_ENGINEOFF_RECORD;
		}
		if( strRecord.indexOf( "Record: Periodic" ) == 0 ) {
			EldCachedPeriodicRecord record = new EldCachedPeriodicRecord ( strRecord );
			EldLatestRecords.getInstance().updateCachedDataRecord( record );
			return EldCachedDataRecordTypes.ELD_CACHED_PERIODIC_RECORD;
		}
		
		return EldCachedDataRecordTypes.ELD_CACHED_UNKNOWN;
	}	
}
