package com.brarefen.im.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;

/**
 * Static file helpers. Most of them catch every Throwable and report failure as false, 0 or no
 * effect, so callers never see an exception.
 */
public class FileUtils {
	
	public static final boolean makeFile(String path){
		try{
			File f = new File(path);
			return f.createNewFile();
		}catch(Throwable t){
			return false;
		}
	}
	
	public static final boolean checkIsFileExists(String path){
		try{
			File f = new File(path);
			return f.exists();
		}catch(Throwable t){
			return false;
		}
	}
	
	public static final long getLength(String path){
		try{
			File f = new File(path);
			return f.length();
		}catch(Throwable t){
			return 0;
		}
	}

	public static final boolean delete(String path){
		try{
			File f = new File(path);
			return f.delete();
		}catch(Throwable t){
			return false;
		}
	}
	
	public static final boolean delete(File f){
		try{
			return f.delete();
		}catch(Throwable t){
			return false;
		}
	}
	
	/**
	 * Only direct subdirectories of path are processed, and plain files at the top level stay.
	 * Inside each subdirectory every file is removed, but the directories themselves remain.
	 */
	public static final void clearDirectoriesExceptFiles(String path){
		try{
			File folder = new File(path);
			File[] subfiles = folder.listFiles();
			if(subfiles != null){
				for(File file_:subfiles){
					if(file_.isDirectory()){
						clearDirectoryOrFile(file_);
					}
				}
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	public static final void clearDirectoryOrFile(String path){
		clearDirectoryOrFile(new File(path));
	}
	
	/**
	 * Deletes every file in the tree and keeps all directories, the given one included. A null
	 * listFiles result (not a directory, or unreadable) ends the descent.
	 */
	private static final void clearDirectoryOrFile(File file){
		try{
			if(file.isFile() && !file.isDirectory()){
				file.delete();
			}else{
				File[] subfiles = file.listFiles();
				if(subfiles != null){
					for(File file_:subfiles){
						clearDirectoryOrFile(file_);
					}
				}
			}
		}catch(Throwable t){
			//ignore
		}
	}
	
	/**
	 * Deletes the direct children only. File.delete fails on a non-empty directory, so such
	 * subdirectories stay.
	 */
	public static final void clearDirectory(String path){
		try{
			File folder = new File(path);
			File[] subfiles = folder.listFiles();
			if(subfiles != null){
				for(File file:subfiles){
					try{
						file.delete();
					}catch(Throwable t){
						//ignore
					}
				}
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	/**
	 * 	Под полной имей файла в этой функции мы понимаем имя файла + расширение файла
	 * 	Если суффикс больше 50 символов, то расчитываем на то что в методе что-то не так и кидаем исключение.
	 *	Если в имени файла отсутствуют разделитель между именем и расширением "." - дописываем в конец
	 *	Иначе встаем между именем и расширением (кладем максимально ближе к концу)
	 */
	public static final String injectNameSuffix(String file_name, String suffix){
		// A null suffix or one longer than 50 characters throws. Only the last dot counts:
		// "photo.jpg" with "_1" gives "photo_1.jpg", and "README" with "_1" gives "README_1".
		if(suffix != null && suffix.length() <= 50){
			/*Ищем последнюю точку*/
			int dot_index = -1;
			String name = "";
			String ext = "";
			for(int i = file_name.length() - 1; i >= 0; i--){
				if(file_name.charAt(i) == '.'){
					dot_index = i;
					
					name = file_name.substring(0, i);
					ext = file_name.substring(i + 1, file_name.length());
					break;
				}
			}
			return (dot_index >= 0) ? name + suffix+ "." + ext : file_name + suffix;
		}else{
			if(LOG.isLogEnabled()){
				LOG.DO("FileUtils", "Tying to inject invalid suffix");
			}
			throw new RuntimeException("Invalid suffix specified");
		}
	}

	/**
	 * Идем с конца, если находим расширение - проверяем часть имени после последнего "_" на валидность sid
	 * в зависимости от этого возвращаем другой результат
	 * 		назначение: обрезать sid, если он присутствует в имени файла
	 */
	public static final String checkIfEndsWithSidAndCutOff(String file_name){
		int dot_index = -1;
		String name = "";
		String ext = "";

		for (int i = file_name.length() - 1; i >= 0; i--){
			if (file_name.charAt(i) == '.'){
				dot_index = i;
				
				name = file_name.substring(0, i);
				ext = file_name.substring(i + 1, file_name.length());
				
				break;
			}
		}
		
		// Names without a dot are returned unchanged. The suffix after the last "_" must be all
		// digits and longer than 5 characters: "doc_123456.pdf" becomes "doc.pdf", while
		// "doc_12345.pdf" stays as it is.
		if (dot_index >= 0){
			int underscore_index = name.lastIndexOf('_');
			String possible_sid = name.substring(underscore_index + 1);
			if (underscore_index >= 0 && possible_sid.length() > 5){
				if (StringUtils.isAllDigits(possible_sid)){
					file_name = name.substring(0, underscore_index).concat(".").concat(ext);
				}
			}
		}
		
		return file_name;
	}
	
	public static final String replaceFileExtension(String file_name, String new_ext){
		int dot_index = -1;
		String name = "";
		for(int i = file_name.length() - 1; i >= 0; i--){
			if(file_name.charAt(i) == '.'){
				dot_index = i;
				name = file_name.substring(0, i);
				break;
			}
		}
		// Replaces only the part after the last dot: "a.txt" with "png" gives "a.png", and "a"
		// gives "a.png".
		return (dot_index >= 0) ? name + "." + new_ext : file_name + "." + new_ext;
	}

	/**
	 * Moves by copy then delete, keeping the source file name under dest_path. The source stays
	 * when the copy fails.
	 */
	public static final void moveFile(String source, String dest_path){
		if(copyFile(source, dest_path, FileUtils.getFileName(source))){
			FileUtils.delete(source);
		}
	}

	public static final boolean copyFile(String source, String dest_path){
		return copyFile(source, dest_path, FileUtils.getFileName(source));
	}

	/**
	 * Returns whether the whole source was copied. A failed copy leaves no destination file.
	 */
	public static final boolean copyFile(String source, String dest_path, String dest_name){
		boolean failed = false;
		FileInputStream in = null;
		FileOutputStream out = null;
		byte[] buffer = null;
		try{
			// Appends a trailing slash so that dest_path and dest_name join into one path.
			if(!dest_path.endsWith("/")){
				dest_path += "/";
			}
			buffer = new byte[1024 * 32];
			String destination_path = dest_path + dest_name;
			File out_file = new File(destination_path);
			in = new FileInputStream(source);
			out = new FileOutputStream(out_file);
		}catch(Throwable t){
			t.printStackTrace();
		}
		// out is opened last, so it is only set when opening succeeded
		if(out != null){
			try{
				while(true){
					// read returns -1 at end of stream, which ends the loop. Zero-length reads
					// just write nothing.
					int readed = in.read(buffer);
					if(readed < 0){
						break;
					}
					out.write(buffer, 0, readed);
				}
			}catch(Throwable t){
				t.printStackTrace();
				failed = true;
			}
		}
		if(in != null){
			try{
				in.close();
			}catch(Throwable e){}
		}
		if(out != null){
			try{
				out.close();
			}catch(Throwable e){}
		}
		if(failed){
			FileUtils.delete(dest_path + dest_name);
		}
		return out != null && !failed;
	}

	/**
	 * Returns whether the whole source was copied. A failed copy leaves no destination file.
	 */
	public static final boolean copyFileDirect(String source, String dest_file){
		boolean failed = false;
		FileInputStream in = null;
		FileOutputStream out = null;
		byte[] buffer = null;
		try{
			buffer = new byte[1024 * 32];
			in = new FileInputStream(source);
			out = new FileOutputStream(dest_file);
		}catch(Throwable t){
			t.printStackTrace();
		}
		// out is opened last, so it is only set when opening succeeded
		if(out != null){
			try{
				while(true){
					int readed = in.read(buffer);
					if(readed < 0){
						break;
					}
					out.write(buffer, 0, readed);
				}
			}catch(Throwable t){
				t.printStackTrace();
				failed = true;
			}
		}
		if(in != null){
			try{
				in.close();
			}catch(Throwable e){}
		}
		if(out != null){
			try{
				out.close();
			}catch(Throwable e){}
		}
		if(failed){
			FileUtils.delete(dest_file);
		}
		return out != null && !failed;
	}
	
	/**
	 * Only '/' is treated as a separator. No slash gives null, and "/x" gives "".
	 */
	public static String getFileDir(String path){
		int slash_index = path.lastIndexOf('/');
		return slash_index < 0 ? null : path.substring(0, slash_index);
	}
	
	public static String getFileName(String path){
		return new File(path).getName();
	}
	
	public static String getFileNameWithoutExt(String name){
		if(StringUtils.isEmpty(name)){
			return null;
		}
		int extensionIndex = name.lastIndexOf('.');
		if(extensionIndex != -1){
			name = name.substring(0, extensionIndex);
		}
		return name;
	}

	/**
	 * Null or empty name gives null whatever the default. "a.tar.gz" gives "gz", "a" gives
	 * defaultExtension, and "a." gives "".
	 */
	public static String getFileNameExtension(String name, String defaultExtension){
		if(StringUtils.isEmpty(name)){
			return null;
		}
		int extensionIndex = name.lastIndexOf('.');
		if(extensionIndex != -1){
			name = name.substring(extensionIndex + 1);
			defaultExtension = name;
		}
		return defaultExtension;
	}
	
	/*
	 * Fixes slash characters. Make sure we use same slash as the "file.separator"
	 * system property.
	 */
	public static String fixSlashes (String origPath) {
	    char newPath[];
	    char ch;
	    int length;
	    boolean lastWasSlash = false;

	    // Read on every call, falling back to "/" when the property is absent.
	    char sepChar = System.getProperty("file.separator", "/").charAt(0);

	    // Remove duplicated slashes.
	    newPath = origPath.toCharArray();
	    length = newPath.length;
	    int newLength = 0;
	    for (int i = 0; i < length; i++) {
	        ch = newPath[i];
	        // Only '/' is recognised in the input, so backslashes are copied as ordinary
	        // characters.
	        if (ch == '/') {
	            if (!lastWasSlash) {
	                newPath[newLength++] = sepChar;
	                lastWasSlash = true;
	            }
	        } else {
	            newPath[newLength++] = ch;
	            lastWasSlash = false;
	        }// end else
	    }// end for
	    // check if the last char in the path is a slash
	    if (lastWasSlash && newLength > 1) newLength--;
	    return newLength != length ? new String(newPath, 0, newLength)
	            : origPath;
	}

	/*Directory list*/ 
	public static void listFiles(Collection<String> files, String directory, FileFilter filter, boolean includeSubDirectories) {
		// Get files / directories in the directory
		File[] found = new File(directory).listFiles(filter);

		// listFiles gives null for a non-directory or unreadable path, and then nothing is added.
		// The filter applies at every level, so a rejected directory is not descended. Files are
		// always added and directories only with includeSubDirectories, all as absolute paths.
		if (found != null){
			for (File file : found){
				if (file.isDirectory()){
					if (includeSubDirectories) files.add(file.getAbsolutePath());
					listFiles(files, file.getAbsolutePath(), filter, includeSubDirectories);
				}else{
					files.add(file.getAbsolutePath());
				}
			}
		}
	}

}
