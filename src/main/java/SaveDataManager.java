/*
 * Stores string key/value pairs in a record store, with one record per key written as
 * storeName:key:value. Every record is also cached in a static Hashtable. open loads all records
 * into the cache, setValue writes through to the store, and the static getters read only the
 * cache. The constructor creates the cache and must run before open; close discards it.
 */
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveDataManager {
	
	private RecordStore recordStore;
	
	private String storeName;
	
	private boolean opened = false;
	
	/**
	 * The table is static and shared by all instances, and each new SaveDataManager replaces it.
	 */
	private static Hashtable values;
	
	public SaveDataManager() {
		values = new Hashtable();
	}
	
	public final void open( String storeName )
	throws RecordStoreFullException, RecordStoreNotFoundException,
		RecordStoreException {
		// A second open call is ignored, even when it names a different store.
		if( opened ) return;
		this.storeName = storeName;
		recordStore = RecordStore.openRecordStore( storeName, true );
		opened = true;
		
		RecordEnumeration re = recordStore.enumerateRecords( null, null, true );
		try {
			while( re.hasNextElement() ) {
				int id = re.nextRecordId();
				String record = new String( recordStore.getRecord( id ) );
				// A malformed record throws out of open after the store is already open and opened
				// is true. The finally block still releases the enumeration.
				loadRecord( record );
			}
		} finally {
			re.destroy();
		}
	}
	
	private String loadRecord( String record ) throws RecordStoreNotFoundException {
		String key, value;
		// Example: "save:level:3" gives key "level" and value "3". The value is everything after
		// the second colon, so it may contain colons. The prefix must be non-empty but is not
		// checked against storeName.
		int begin = record.indexOf( ":" );
		int end = record.indexOf( ":", begin + 1 );
		
		if( begin > 0 && end > begin ) {
			
			key = record.substring( begin + 1 , end );
			value = record.substring( end + 1, record.length() );
			values.put( key, value );
			return key;
		} else {
			throw new RecordStoreNotFoundException("Error record item:" + record.getClass());
		}
	}
	
	public final void close() {
		if( opened ) {
			try {
				recordStore.closeRecordStore();
				recordStore = null;
				opened = false;
				if( values != null ){
					values.clear();
				}
				// After this the cache is gone, so another open on this instance would fail in
				// loadRecord until a new instance is constructed. Meanwhile getValue returns null
				// and getInt returns its default.
				values = null;
				System.gc();
			} catch( Exception e ){
				e.printStackTrace();
			}
		}
	}
	
	private void appendRecord( String key, String value ) 
	throws RecordStoreNotOpenException, RecordStoreFullException, 
		RecordStoreException {
		String record = storeName + ":" + key + ":" + value;
		recordStore.addRecord( record.getBytes(), 0, record.getBytes().length );
		values.put( key, value );
	}
	
	public final void setValue( String key, String value ) 
	throws RecordStoreNotOpenException, InvalidRecordIDException, 
		RecordStoreFullException, RecordStoreException {
		// A key that is not cached gets a new record. A cached key has its first matching record
		// rewritten in place. If no record matches, only the cache changes.
		if( ! values.containsKey( key ) ) {
			appendRecord( key, value );
			return;
		}
		values.put( key, value );
		// 获取所有保存的记录集
		RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, true);
		while(recordEnumeration.hasNextElement()) {
			int id = recordEnumeration.nextRecordId();
			String record = new String( recordStore.getRecord( id ) );
			if (key.equals(parseKey(record))) {
				record = storeName + ":" + key + ":" + value;
				recordStore.setRecord(id, record.getBytes(), 0, record.getBytes().length);
				recordEnumeration.destroy();
				return;
			}
		}
		recordEnumeration.destroy();
	}
	
	public static String getValue( String key ) 
	throws RecordStoreNotOpenException, InvalidRecordIDException, 
		RecordStoreException {
		try {
			return (String)values.get( key );
		} catch( Exception e ){
			e.printStackTrace();
		}
		return null;
	}
	
	public static int getInt( String key, int defValue ) {
		int result = 0;
		try {
			String data;
			if( ( data = (String)values.get( key ) ) == null ) {
				result = defValue;
			} else {
				// Example: "12" gives 12, while "x" throws NumberFormatException and yields
				// defValue.
				result = 
					Integer.parseInt( (String)values.get( key ) );
			}
		} catch(Exception e) {
			result = defValue;
		}
		
		return result;
	}

	
	private static String parseKey( String record ) 
	throws RecordStoreNotFoundException {
		// 解析关键字
		int begin = record.indexOf( ":" );
		int end = record.indexOf( ":", begin + 1 );
		
		if( begin > 0 && end > begin ) {
			return record.substring( begin + 1, end );
		}
		throw new RecordStoreNotFoundException("Error record item:" + record.getClass());
	}
	
}
