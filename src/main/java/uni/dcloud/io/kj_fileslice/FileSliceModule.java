/*
 * Splits a file into fixed-size slice files for a Weex JS caller and reports each slice's path and
 * index through a callback. start checks the parameters and stores savePath and sliceSuffixName in
 * fields. It then runs getSplitFile on a new thread. getSplitFile works out the byte ranges and
 * calls getWrite once per range. getWrite copies each range into its own file under savePath and
 * reads those shared fields. Every reply has the form {slices, error}, where slices is a list of
 * {filePath, index}.
 */
package uni.dcloud.io.kj_fileslice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class FileSliceModule extends WXModule {

	/**
	 * These fields are written by each start call and read by getWrite on the worker thread, so a
	 * second start call replaces the values an earlier split may still be reading.
	 */
	String sliceSuffixName = null;
	String savePath = null;

	@JSMethod(uiThread = true)
	public void start(HashMap params, JSCallback callback){
		String pathFileName = null;
		int sliceSize = 0;
		try{
			pathFileName = (String) params.get("pathFileName");
			savePath = (String) params.get("savePath");
			sliceSuffixName = (String) params.get("sliceSuffixName");
			// A missing path, or a sliceSize that is missing, not an Integer or not positive, throws
			// here and is reported as a parameter error.
			sliceSize = (Integer) params.get("sliceSize");
			if (pathFileName == null || savePath == null || sliceSize <= 0) {
				throw new IllegalArgumentException();
			}
		}catch (Exception e) {
			// On invalid parameters the callback gets an empty slice list plus an error message,
			// and no thread is started.
			JSONArray slices = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("slices", slices);
			jsonObject.put("error", "参数错误");
			callback.invokeAndKeepAlive(jsonObject);
			return;
		}
		// The values are copied into final locals so that the anonymous Runnable can capture them.
		final String pathFileName_final = pathFileName;
		final int sliceSize_final = sliceSize;
		// Reading and writing happen on this thread, not the UI thread the method is annotated
		// for, and the callback is invoked from it when the split ends.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				File f = new File(pathFileName_final);
				JSONObject jsonObject = getSplitFile(f, sliceSize_final);
				callback.invokeAndKeepAlive(jsonObject);
			}
		});
		t.start();
	}

    public boolean isFileExist(File file) {
        return file.exists();
    }

    public JSONObject getSplitFile(File originalFile, int sliceSizeInt) {
        JSONObject result = new JSONObject();
        JSONArray slices = new JSONArray();
		String error = null;
        long startPointer = 0l;
        // Ceiling division, e.g. 5000 bytes with sliceSize 2048 gives 3 parts; start passes only a
        // positive sliceSize.
        int partNum = (int) (originalFile.length() % sliceSizeInt == 0
                ? originalFile.length() / sliceSizeInt
                : originalFile.length() / sliceSizeInt + 1);
        JSONObject write = null;
        String errorStr = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(originalFile, "r");
            long rafLength = raf.length();
            // A file no larger than one slice becomes a single slice with index 0. An empty file
            // takes this branch too and yields one zero-byte slice.
            if (sliceSizeInt >= rafLength) {
                write = getWrite(originalFile.getAbsolutePath(), 0, 0, rafLength);
                errorStr = write.getString("errorStr");
                if (errorStr == null) {
                    JSONObject item = new JSONObject();
                    item.put("filePath", write.getString("filePath"));
                    item.put("index", 0);
                    slices.add(item);
                }else{
					// On a failed slice the earlier entries are dropped from the reply, but their
					// files stay on disk because nothing deletes them.
					result.put("slices", new JSONArray());
					result.put("error", errorStr);
					return result;
				}
            }else{
				// Every slice except the last is written here. For 5000 bytes with sliceSize 2048
				// this covers [0,2048) and [2048,4096), and startPointer advances to the offset
				// getWrite actually reached.
				for (int i = 0; i < partNum-1; i++) {
					 write = getWrite(originalFile.getAbsolutePath(), i, startPointer, (long)(i+1)*sliceSizeInt);
					 startPointer = (Long)write.get("endPointer");
					 errorStr = write.getString("errorStr");
					 if (errorStr == null) {
						 JSONObject item = new JSONObject();
						 item.put("filePath", write.getString("filePath"));
						 item.put("index", i);
						 slices.add(item);
					 }else{
						 result.put("slices", new JSONArray());
						 result.put("error", errorStr);
						 return result;
					 }
				 }

				// The last slice takes everything from startPointer to the end of the file, which
				// is [4096,5000) in the example above.
				if(rafLength-startPointer>0){
					write = getWrite(originalFile.getAbsolutePath(), partNum-1, startPointer, rafLength);
					errorStr = write.getString("errorStr");
					if (errorStr == null) {
						JSONObject item = new JSONObject();
						item.put("filePath", write.getString("filePath"));
						item.put("index", partNum-1);
						slices.add(item);
					}else{
						result.put("slices", new JSONArray());
						result.put("error", errorStr);
						return result;
					}
				}
			}
        }catch (FileNotFoundException e) {
            error = e.getMessage();
            e.printStackTrace();
        } catch (IOException e) {
            error = e.getMessage();
            e.printStackTrace();
        }finally {
        	if (raf != null) {
        		try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }
        // An I/O failure replaces the whole slice list with an empty one, while success reports an
        // empty error string.
        if(error!=null){
			result.put("slices", new JSONArray());
			result.put("error", error);
		}else{
			result.put("slices", slices);
			result.put("error", "");
		}

		return result;
    }

	/**
	 * The file at originalFilePath is reopened for every slice, and the bytes from startPointer up
	 * to endPointer are copied into a new file. The returned endPointer is the offset actually
	 * reached, and it stays 0 if an exception occurs.
	 */
	public JSONObject getWrite(String originalFilePath, int index, long startPointer, long endPointer) {
		String error = null;
		String name = null;
		String filePath = null;
		long endPointer_ = 0;
		try {
			//根据目录是否存在, 选择是否创建目录
			File segmentFileDir = new File(savePath);
			if (!segmentFileDir.exists()){
				segmentFileDir.mkdirs();
			}

			BufferedRandomAccessFile accessOriginal = new BufferedRandomAccessFile(new File(originalFilePath), "r");
			Date dt = new Date();
			// The index prefix keeps slice names distinct within one run even when two slices
			// share the same millisecond timestamp.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String nowDate = sdf.format(dt);
			//有后缀名时在片名后追加后缀名
			if(sliceSuffixName != null && sliceSuffixName.length()>0){
				name = index+"-"+nowDate+"."+sliceSuffixName;
			}else{
				name = index+"-"+nowDate;
			}

			filePath = savePath + "/" + name;
			File fileSegment = new File(filePath);
			// If a directory already has this name, no file is created, and opening it for writing
			// below fails into the catch.
			if (!fileSegment.isDirectory()){
				fileSegment.createNewFile();
			}
			BufferedRandomAccessFile accessWrite = new BufferedRandomAccessFile(fileSegment, "rw");
			int hasRead = 0;
			byte[] buf = new byte[1024];
			accessOriginal.seek(startPointer);
			// No read goes past endPointer, so each slice ends at endPointer, or at the end of the
			// file, and the next slice starts there.
			while ((hasRead = accessOriginal.read(buf, 0, (int) Math.min(buf.length, endPointer - accessOriginal.getFilePointer()))) > 0) {
				accessWrite.write(buf, 0, hasRead);
			}
			// The caller uses this offset as the next slice's start, so consecutive slices never
			// overlap or leave gaps.
			endPointer_ = accessOriginal.getFilePointer();
			accessOriginal.close();
			accessWrite.close();

		} catch (Exception e) {
			error = e.getMessage();
			e.printStackTrace();
		}

		JSONObject item = new JSONObject();
		item.put("filePath", filePath);
		item.put("errorStr", error);
		item.put("endPointer", endPointer_);
		return item;
	}
}
