/*
 * Keeps one ID string in two files, one under the app's files directory and one on external
 * storage, and keeps the two in step. The shared instance comes from getInstance, which also sets
 * the static folder name used in every path, so getInstance must be called before getUniqueId or
 * saveUniqueId. getUniqueId reads both copies, treats the internal one as the one that wins, and
 * copies whichever exists over a missing or differing other. saveUniqueId writes both. File access
 * runs under the instance's monitor.
 */
package org.belveto.framework.controller.util.imp;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.belveto.framework.controller.util.imp.log.Logs;

/**
 * ユニークIDを保存するユーティリティクラス。
 * （Android専用クラス）
 * 
 * <br><br>
 * 保存先
 * 1. アプリ本体のdataディレクトリ。
 * 2. SDカード。
 * 
 */
public class UniqueIdSaveUtil {
	// --------------------------------------------------
	// 定数

	/** 非表示ファイル名 */
	private static final String FILE_NAME = ".SystemId";
	/** ベースとなるデータパス */
	private static final String FILE_BASE_DATAPATH = "data"+File.separator;

	// --------------------------------------------------
	
	
	// --------------------------------------------------
	// フィールド

	/** 本クラスインスタンス */
	private static UniqueIdSaveUtil mInstance;
	
	/** 作成フォルダ名 */
	private static String sFolderName;
	
	// --------------------------------------------------
	
	
	// --------------------------------------------------
	// コンストラクタ
	
	/**
	 * コンストラクタ
	 */
	private UniqueIdSaveUtil () { }
	
	// --------------------------------------------------
	
	
	// --------------------------------------------------
	// シングルトンインタンス取得

	/**
	 * インタンス取得
	 */
	public static UniqueIdSaveUtil getInstance(String folderName) {
		// Only the first call creates the instance, but every call replaces the static folder
		// name, so the last name passed applies to all later reads and writes; the name "app"
		// gives the folder ".app".
		if (mInstance == null) {
			mInstance = new UniqueIdSaveUtil();
		}

		// 作成フォルダ名
		sFolderName = "." + folderName;
		
		return mInstance;
	}
	
	// --------------------------------------------------
	
	
	// --------------------------------------------------
	// メソッド

	/**
	 * SDカードからユニークＩＤを取得する。
	 * 
	 * @return ユニークＩＤ
	 */
	private  String getUniqueFromSdcard() {
		String id = null;
		if (hasSdcard()) {
			// The external path is the storage root, then the dot-prefixed folder, then .SystemId;
			// saveToSdcard builds the identical string, and the two must stay equal.
			String path = Environment.getExternalStorageDirectory().getPath()+File.separator+sFolderName+File.separator+FILE_NAME;
			if (hasFile(path)) {
				File file = new File(path);
				try {
					id = readFile(file);
				}catch (Exception e) {
					Logs.logE(e);
				}
			}
		}
		return id;
	}

	/**
	 * dataからユニークＩＤを取得する。
	 * 
	 * @return ユニークＩＤ
	 */
	private synchronized String getUniqueIdFromData(Context context) {
		if (context == null) return null;
		
		// saveToData builds this same path, so any change must be made in both places or reads
		// will miss the IDs that were saved.
		String path = context.getFilesDir().getPath()+FILE_BASE_DATAPATH+context.getPackageName()+File.separator+sFolderName+File.separator+FILE_NAME;
		File file = new File(path);
		String uniqueId = null;
		if (hasFile(path)) {
			uniqueId = readFile(file);
		} 
		return uniqueId;
	}
	
	/**
	 * 指定位置にファイルが存在するかチェック。
	 * 
	 * @param path 指定位置
	 * @return true.ファイルがある<br>
	 *            false.ファイルがない
	 */
	private boolean hasFile(String path) {
		File file = new File(path);
		return file.exists() ? true : false;
	}
	
	/**
	 * SDカードが存在するかチェックする。
	 * 
	 * @return true.存在する<br>
	 *            false.存在しない
	 */
	private boolean hasSdcard() {
		// Only MEDIA_MOUNTED counts, so a read-only mount is treated as no card and neither
		// reading nor writing touches it.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            return true;
        } else {
            return false;
        }
	}
	
	/**
	 * 指定パスにディレクトリ作成する。
	 * 存在すれば作成しない。
	 * 
	 * @param path 指定パス
	 */
	private void makeDir(File path) {
		if (path.exists()) return;
		
		// Missing ancestors are created first by recursion, from the top down; mkdir results are
		// not checked, so a failure shows up only later, when the file is created or written.
		if (!path.getParentFile().exists()) {
			makeDir(path.getParentFile());
		}
		path.mkdir();
	}
	
	/**
	 * 指定したファイルを読み込む。
	 * 
	 * @param file ファイル
	 * @return 読み込んだ文字列
	 */
	private String readFile(File file) {
		if (file == null) return null;
		
		// This is the same monitor the synchronized methods hold, and Java monitors are reentrant,
		// so calls from saveToData or getUniqueIdFromData do not block themselves.
		synchronized (this) {
			FileReader fr = null;
			try {
				fr = new FileReader(file);

				BufferedReader br = new BufferedReader(fr);
				String line = null;
				StringBuffer sb = new StringBuffer("");
				while( (line = br.readLine()) != null ) {
					// Lines are joined without separators and the result is trimmed, so an ID
					// stored as "abc\n" reads back as "abc".
					sb.append(line);
				}
				
				br.close();
				return sb.toString().trim();
			} catch (Exception e) {
				// Any read error yields null, which callers treat the same as a missing file.
				return null;
			} finally {
				IOUtils.closeQuietly(fr);
			}
		}
	}
	
	/**
	 * ファイルにユニークＩＤを保存する。
	 * 
	 * @param file ファイル
	 * @param uniqueId ユニークＩＤ
	 */
	private void saveFile(File file, String uniqueId) {
		synchronized (this) {
			Writer fw = null;
			try {
				// FileWriter truncates the file, so it ends up holding only the new ID.
				fw = new FileWriter(file);
				fw.write(uniqueId);
				fw.flush();
				fw.close();
			} catch (Exception e) {
				Logs.logE(e);
			} finally {
				// closeQuietly covers the path where write or flush threw before close ran.
				IOUtils.closeQuietly(fw);
			}
		}
	}
	
	/**
	 * dataにユニークＩＤを保存する。
	 * （ファイル作成も行う）
	 */
	private synchronized void saveToData(String uniqueId, Context context){
		if(context == null) return;
		
		String path = context.getFilesDir().getPath()+FILE_BASE_DATAPATH+context.getPackageName()+File.separator+sFolderName+File.separator+FILE_NAME;
		File file = new File(path);
		// If creating the directories or the file fails, the error is only logged, and saveFile
		// still attempts the write and logs its own failure.
		if (!hasFile(path)) {
			try {
				makeDir(file.getParentFile());
				file.createNewFile();
			} catch (Exception e) {
				Logs.logE(e);
			}
		}
		saveFile(file, uniqueId);
	}
		
	/**
	 * SDカードにユニークＩＤを保存する。
	 * （ファイル作成も行う）
	 */
	private synchronized void saveToSdcard(String uniqueId) {
		if (hasSdcard()) {
			String path = Environment.getExternalStorageDirectory().getPath()+File.separator+sFolderName+File.separator+FILE_NAME;
			File file = new File(path);
			if (!hasFile(path)) {
				try {
					makeDir(file.getParentFile());
					file.createNewFile();
				} catch (Exception e) {
					Logs.logE(e);
				}
			}
			saveFile(file, uniqueId);
		}
	}
	
	/**
	 * ユニークＩＤを返す（取得できなければnull）
	 * 取得優先度は以下となる。
	 * 
	 * 1. アプリ本体のdataから探す。
	 * 2. アプリ本体dataに無ければSDカードから探す。
	 * 3. 双方なければnullを返す。
	 */
	public String getUniqueId(Context context) {
		// dataから取得
		String uniqueId = null;
		// With a null context the internal copy is skipped and only the external card is
		// consulted.
		if (context != null) {
			uniqueId = getUniqueIdFromData(context);
		}
		
		// SDカード
		String fromSd = getUniqueFromSdcard();
		
		// SDカードは削除されやすいが、dataは削除されにくい。
		// dataは基本保証されるが、端末につき、端末ごとがレスポンスが違う場合があるため、SDカードも保険として保存している。
		// 削除されたSDカードデータを復旧するタイミングはdataからに絞る。
		if (uniqueId != null) {
			// The internal copy wins: a missing or different external copy is overwritten with it,
			// so data "A" and card "B" make the card "A" and return "A".
			if (fromSd == null || !uniqueId.equals(fromSd)) {
				saveToSdcard(uniqueId);
			}
		} else if (uniqueId == null && fromSd != null) {
			// When only the card has an ID, it is copied into data and still returned; the copy
			// does nothing when context is null. With neither copy present the result is null.
			saveToData(fromSd, context);
			uniqueId = fromSd;
		}
		
		return uniqueId;
	}
	
	/**
	 * ユニークＩＤを保存する。
	 * 実際に保存するのは、両方に。
	 * 
	 * @param uniqueId ユニークＩＤ
	 * @return 保存を指定したユニークＩＤ
	 */
	public String saveUniqueId(String uniqueId, Context context) {
		// The data write is skipped for a null context and the card write is skipped when storage
		// is not mounted, so the ID may end up in one place or none while still being returned.
		saveToData(uniqueId, context);
		saveToSdcard(uniqueId);
		return uniqueId;
	}
	
	// --------------------------------------------------
}
