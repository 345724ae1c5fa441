/*
 * Keeps one JsonAndFileHandler per entity class under a root directory and forwards saves and
 * loads to it, turning IO and Gson failures into ListStoreException. Handlers are created lazily
 * by load and save, while fsync, getFileWrites and getCurrentPath only consult existing ones,
 * doing nothing or returning 0 or null for a class not yet used. Each save writes the whole list
 * as one snapshot, so a load normally returns the last list saved.
 */
package liststore2;

import java.io.File;
import java.io.IOException;
import java.io.SyncFailedException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonParseException;

/* ListStore.Create(path)
 * ListStore.loadSingle
 * ListStore.load 
 * ListStore.save
 * 
 * instance.saveSingle( ... ) ;
 * instance.loadSingle( ... ) ;
 * 
 * instance.removeIllegalXmlChars = true ; 
 * instance.close() ;
 */

public class ListStore {
	Charset utf8 = Charset.forName("UTF-8");
	String rootPath;
	Settings settings;
	/**
	 * One handler per class, so each class gets its own files and its own duplicate-write check.
	 */
	Map<Class, JsonAndFileHandler> maps = new HashMap<Class, JsonAndFileHandler>();
	public boolean removeIllegalXmlChars = true;

	public static ListStore Create(String rootPath) {
		return Create(rootPath,new Settings());
	}
	public static ListStore Create(String rootPath,Settings settings) {
		return new ListStore(rootPath,settings);
	}
	
	private ListStore( String rootPath,Settings settings ) {
		this.rootPath = rootPath ;
		this.settings = settings;
		// Creates the root directory and missing parents up front so handlers can open files
		// inside it.
		new File(rootPath).mkdirs();
	}
	/**
	 * Handlers stay cached after this; a later save reopens the current file in append mode.
	 */
	public void close() throws IOException {
		for ( JsonAndFileHandler handler : maps.values() )
			handler.close();
	}
	private JsonAndFileHandler get( Class<?> clazz ) {
		if ( maps.containsKey(clazz))
			return maps.get(clazz);
		JsonAndFileHandler handler = new JsonAndFileHandler(rootPath,clazz);
		maps.put(clazz, handler);
		return handler;
	}

	public <T> void fsync(Class<T> clazz) throws SyncFailedException, IOException {
		if ( maps.containsKey(clazz) )
			maps.get(clazz).fsync();
	}
	
	public <T> int getFileWrites( Class<T> clazz ) {
		if ( ! maps.containsKey(clazz) )
			return 0;
		return maps.get(clazz).fileWrites ;
	}

	public <T> Path getCurrentPath(Class<T> clazz) {
		if ( ! maps.containsKey(clazz) )
			return null;
		return maps.get(clazz).getPath() ;
	}

	/**
	 * No elements, including when no file exists yet, gives null; one gives that element; more is
	 * an error.
	 */
	public <T> T loadSingle( Class<T> clazz ) throws Exception {
		List<T> list = get(clazz).load() ;
		if ( list.size() == 0 )
			return null ;
		if ( list.size() == 1 )
			return list.get(0);
		throw new Exception("Cannot load single. " + list.size() + " elements found");
	}
	
	public <T> List<T> load( Class<T> clazz ) throws ListStoreException {
		try {
			return get(clazz).load();
		} catch (IOException ex) {
			throw new ListStoreException("Could not load from disk",ex);
		}
	}
	
	public <T> boolean saveSingle( T entity ) throws ListStoreException {
		List<T> list = new ArrayList<T>();
		list.add(entity);
		// Uses the runtime class, so a subclass instance is stored in that subclass's own files
		// rather than the declared type's.
		return save(list, (Class<T>) entity.getClass() );
	}

	public <T> boolean save( List<T> list , Class<T> clazz ) throws ListStoreException {
		try {
			// False means the list serialized to the same bytes as the last snapshot and nothing
			// was written.
			return get(clazz).write(list,settings);
		} catch (IOException ex) {
			throw new ListStoreException("Could not save to disk",ex);
		} catch (JsonParseException ex) {
			throw new ListStoreException("Could not serialize to JSON",ex);
		}
	}
}
