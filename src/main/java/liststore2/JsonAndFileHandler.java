/*
 * Stores one entity class's list as a JSON snapshot appended to a rolling set of files, and reads
 * the newest readable snapshot back. write serializes with Gson and skips the append when the
 * bytes equal the last stored or loaded snapshot. Each record ends with a trailer of four marker
 * bytes, the big-endian data length and a line feed, so a reader can find the record from the end
 * of the file. load tries the current file and then the two older ones, reading the final trailer
 * first and, if that fails, scanning the whole file for markers from newest to oldest.
 * lastStoredState is shared by both paths, so loading before writing prevents an unchanged list
 * from being appended again.
 */
package liststore2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

class JsonAndFileHandler {

    static byte lf = 10 ;
    /**
     * Record trailer layout: these four marker bytes, then a 4-byte length, then lf, nine bytes in
     * all.
     */
    static byte[] synchheader = new byte[] { -1, -1, 3, 1 } ;
    Charset utf8 = Charset.forName("UTF-8");
    public int fileWrites;
    OutputStream os ;
    /**
     * UTF-8 bytes of the last snapshot written or loaded; write compares against it to skip
     * duplicate appends.
     */
    public byte[] lastStoredState ;
    RollingFileHandler fileHandler;
    Class clazz;
    Gson gson;

    public JsonAndFileHandler(String rootPath, Class clazz) {
	this.clazz = clazz ;
        fileHandler = new RollingFileHandler(rootPath, clazz.getSimpleName());
        // Only fields marked with @Expose are written or read, HTML characters are not escaped,
        // and dates use a fixed pattern with milliseconds and zone offset.
        gson = new GsonBuilder().disableHtmlEscaping().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").excludeFieldsWithoutExposeAnnotation().create();
    }

    
    public void close() throws IOException {
        fileHandler.close() ;
    }
    
    
    public void fsync() throws SyncFailedException, IOException {
		fileHandler.fsync();
	}


	public Path getPath() {
        // The newest file, the one that writes append to.
        return fileHandler.paths[0];    
    }
    
    /**
     * Returns true if a record was appended and false if the serialized list matched the last
     * snapshot.
     */
    public <T> boolean write(List<T> list, Settings settings) throws IOException {  
        String json = gson.toJson(list);
        byte[] data = json.getBytes(utf8);

        if (lastStoredState != null) {
            if (Arrays.equals(data, lastStoredState)) {
                return false;
            }
        }

        // May roll the files first when the current one has grown past the configured size.
        OutputStream os = fileHandler.getOutputStream(settings);
        os.write(data);
        os.write(synchheader);
        os.write(toByteArray(data.length));
        os.write(lf);
        os.flush();
        
        // Keeps the handler's size count in step with the file: a 100-byte JSON takes 100 + 4 + 4
        // + 1 = 109 bytes.
        fileHandler.bytesAdded(data.length + synchheader.length + 4 + 1);
        fileWrites++;

        lastStoredState = data;
        return true;
    }

    
    /**
     * Returns the first list that parses, trying paths[0] and then the older files; a missing file
     * moves on to the next, and any other failure triggers a full scan of that file, with the loop
     * continuing only if the scan also yields nothing.
     */
    public <T> List<T> load() throws ListStoreException, IOException {
        int fileNotFoundCount = 0 ;
        for ( int i = 0 ; i < fileHandler.paths.length; i++ )
        {
            try {
                RandomAccessFile raf = fileHandler.getReadFile(i);
                long length = raf.length();
                // Only the current file's length is kept, which seeds the rollover size count.
                fileHandler.reportFileLength(i,length);
                return loadDataFromLastSynchHeader( raf,length );
            }   
            catch (FileNotFoundException exFileNotFound )
            {
                fileNotFoundCount++;
            }
            catch ( Exception ex )
            {
                // Reached on a missing trailer, a length larger than the file, an empty file
                // (negative seek) or JSON that does not parse.
                Path path = fileHandler.paths[i] ; 
                byte[] allbytes = Files.readAllBytes(path);
                {
                    int[] sortedIndexes = findAllSyncHeadersReversed( allbytes );
                    for ( int index : sortedIndexes )
                    {
                        if ( isSyncHeader( allbytes, index  ))
                        {
                            int dataLength = readInt(allbytes, index + synchheader.length);
                            // The data sits directly before its marker: a marker at 209 with
                            // length 100 means data at bytes 109 to 208.
                            int startPos = index - dataLength; 
                            if ( dataLength < 0 || startPos < 0 )
                                continue; // a damaged length: try the next header
                            byte[] bytes = new byte[dataLength];
                            System.arraycopy(allbytes, startPos, bytes, 0, dataLength);
                            try {
                            	// we'll catch errors here
                            	// we'll just read the next one on failure
                                return byteToJson( bytes  );
                            } catch (Exception e) {}
                        }
                    }
                }
            }
        }
        // An empty list only when none of the three files exists; if any existed but none yielded
        // a list, the store is reported corrupted.
        if ( fileNotFoundCount == fileHandler.paths.length )
            return new ArrayList<T>();

        throw new ListStoreException( getPath() + " is corrupted"  ) ;
    }

    
    /**
     * Reads the nine-byte trailer at the very end and then the record it describes; raf is closed
     * whether this succeeds or throws.
     */
    public <T> List<T> loadDataFromLastSynchHeader( RandomAccessFile raf, long fileLength ) throws ListStoreException, IOException
    {
        try {
            // -- read synch header
            // 4 bytes header
            // 4 bytes length 
            // 1 byte lf
            // jump to read data
            byte[] metadata = new byte[synchheader.length + 4 + 1] ;
            {
                // For a 1000-byte file the trailer occupies bytes 991 to 999.
                raf.seek( fileLength - metadata.length );
                fillArray(raf, metadata,metadata.length);
                if ( ! isSyncHeader( metadata,0 ) )
                    throw new ListStoreException("no synch header");
            }
            // -- read data
            byte[] data = readData( raf,metadata , fileLength );
            return byteToJson( data );
        }
        finally
        {
            if ( raf != null )
                raf.close();
        }
    }


    private <T> List<T> byteToJson( byte[] data ) {
        String str = new String(data,StandardCharsets.UTF_8) ;
        // The loaded bytes become the baseline that the next write compares against.
        lastStoredState = data ;
        return gson.fromJson(str,new ListOfJson<T>(clazz) );
    }

    /**
     * Collects every offset where the marker and its lf match, highest offset first, so the most
     * recent record is tried first.
     */
    private int[] findAllSyncHeadersReversed(byte[] data) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // isSyncHeader reads up to offset + 8
        for ( int i = 0 ; i < data.length - 8; i++ )
        {
            if ( isSyncHeader( data,i ))
            {
                list.add(i);
            }
        }
        int size = list.size();
        if ( size == 0 ) return new int[0] ;
        int[] arr = new int[size]; 
        for ( int i = 0 ; i < size; i++ )
            arr[i] = list.get(size - 1 - i);
        return arr;
    }


    private byte[] readData( RandomAccessFile raf, byte[] metadata , long fileLength ) throws IOException {
        int length = readInt(metadata , synchheader.length ) ;
        // For a 1000-byte file with length 100, data starts at 1000 - 100 - 9 = 891.
        long startPos = fileLength - length - metadata.length ;
        if ( startPos < 0 )
            throw new IOException("length + header > file size" + " : " + length  ) ;
        raf.seek(startPos);
        byte[] data = new byte[length] ;
        fillArray(raf,data,data.length);
        return data;
    }


    /**
     * Matches the four marker bytes plus an lf at offset + 8, just past the 4-byte length; the
     * caller keeps offset + 8 inside the array.
     */
    private boolean isSyncHeader( byte[] data,int offset ) {
        if ( data[offset+0] == synchheader[0] && data[offset+1] == synchheader[1] && data[offset+2] == synchheader[2] && data[offset+3] == synchheader[3] ) 
            if ( data[offset+8] == lf )
                return true;
        return false;
    }

    byte[] toByteArray(int value) {
        // Big-endian, the same byte order readInt decodes.
        return ByteBuffer.allocate(4).putInt(value).array();
    }
    int readInt( byte[] bytes , int offset ) {
        return ByteBuffer.wrap(bytes,offset,4).getInt();
    }
    
    /**
     * Loops because a read may return fewer bytes than asked; each read asks for at most 128 KiB,
     * and reaching end of file first throws.
     */
    public static void fillArray( RandomAccessFile raf, byte[] buffer,int length) throws IOException {
        int index = 0 ;
        int read = 0;
        while ( index != length )
        {
            int tryRead = Math.min(128*1024, length - index);
            read = raf.read(buffer,index,tryRead);
            if ( read == -1 )
                throw new IOException("EOF detected before " + length + " bytes was read");
            index += read ; 
        }
    }

}
