/*
 * Static helpers that format times and measure gaps between them, keep string, long and boolean
 * values in one private preferences file, and query connectivity, cell towers, the local IPv4
 * address and the wlan0 MAC. They also delete files and directories, encode with Base64 and MD5,
 * and prune cached records after a server reply. The only shared state is the cache database
 * handle, set and used by deleteUploadedRecords alone. The cell helpers first split the subscriber
 * id into country and network codes, then read the serving or neighbouring cells.
 */
package com.garretro.statistics.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONObject;

import com.garretro.statistics.database.AnalysisCacheDatabase;
import com.garretro.statistics.event.CellInfo;

public final class Utils
{
	/**
	 * Every preference helper opens this one file in private mode, so all keys share one
	 * namespace; reading a key with a type other than the one it was written with throws
	 * ClassCastException.
	 */
	private static final String PREFS_NAME = "garretro_analysis";
	/**
	 * Set on the first deleteUploadedRecords call, with that call's context, and reused by every later
	 * call.
	 */
	private static AnalysisCacheDatabase cacheDatabase = null;

	/**
	 * @return 2011-03-15 16:10:42
	 */
	public static String formatDate(final Date date)
	{
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe;
		// output uses the device's default time zone and locale.
		final SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	/**
	 * @return 2011-03-15 16:10:42
	 */
	public static String formatTimeMillis(long timeMillis)
	{
		final SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return format.format(new Date(timeMillis));
	}

	/**
	 * @return 2011-03-15_16_10_42
	 */
	private static String formatFileTimestamp(long timeMillis)
	{
		// Underscores replace the space and colons, e.g. 2011-03-15_16_10_42, which leaves the
		// result usable as a file name.
		final SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd_HH_mm_ss");
		return format.format(new Date(timeMillis));
	}

	public static long daysBetween(long time1, long time2)
	{
		// Argument order does not matter; the absolute gap is divided by 86,400,000 ms and
		// truncated, so a gap of 47 hours gives 1 day.
		time1 = Math.abs(time1 - time2);
		return time1 / (1000 * 3600 * 24);
	}

	public static long millisBetween(long millis1, long millis2)
	{
		return Math.abs(millis1 - millis2);
	}

	public static String getPrefString(Context context, String name)
	{
		final SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key returns an empty string, so callers cannot tell it apart from a stored
		// empty value.
		return settings.getString(name, "");
	}

	public static void putPrefString(Context context, String key, String value)
	{
		final SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes synchronously before returning, so the next read sees the value; its
		// success flag is not returned.
		editor.commit();
	}

	public static Long getPrefLong(Context context, String name)
	{
		final SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key yields 0, never null.
		return settings.getLong(name, 0);
	}

	public static void putPrefLong(Context context, String name, Long val)
	{
		final SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		// Unboxing val throws NullPointerException when it is null.
		editor.putLong(name, val);
		editor.commit();
	}

	public static void putPrefBoolean(Context context, String name, boolean val)
	{
		final SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(name, val);
		editor.commit();
	}

	public static boolean getPrefBoolean(Context context, String name)
	{
		final SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(name, false);
	}

	// 判断网络是否可用
	public static boolean isNetworkConnected(final Context context)
	{
		final ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any network in the CONNECTED state counts, whatever its type; networks that are only
		// connecting do not, and a null array gives false.
		NetworkInfo[] allNetworkInfo = connectivity.getAllNetworkInfo();
		if (allNetworkInfo != null)
		{
			for (int i = 0; i < allNetworkInfo.length; i++)
			{
				if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED)
				{
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isWifiEnabled(final Context context)
	{
		final WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Reports only whether the Wi-Fi radio is switched on, not whether it has joined a
		// network.
		return wm.isWifiEnabled();
	}

	public static boolean isWifiConnected(final Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
			if (allNetworkInfo != null)
			{
				for (int i = 0; i < allNetworkInfo.length; i++)
				{
					// Matches by the type-name string "WIFI", case-sensitively, rather than by the
					// type constant.
					if (allNetworkInfo[i].getTypeName().equals("WIFI")
							&& allNetworkInfo[i].isConnected())
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	// 取得网络类型
	public static String getNetworkType(Context context)
	{
		String netType = "";
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// A connecting network counts here, unlike in isNetworkConnected; with no active network
		// the empty string is returned.
		if (info != null && info.isConnectedOrConnecting())
		{
			switch (info.getType())
			{
			case ConnectivityManager.TYPE_MOBILE:
				// Mobile subtypes not listed, such as an unknown one, leave netType empty rather
				// than naming a generation.
				switch (info.getSubtype())
				{
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					netType = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					netType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					netType = "4G";
					break;
				default:
					break;
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				netType = "WIFI";
				break;
			default:
				// Any other transport, such as Ethernet or Bluetooth, also gives an empty string.
				netType = "";
				break;
			}
		}
		return netType;
	}

	// 获取基站基本信息
	public static CellInfo getCellInfo(final Context context)
	{
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tel.getSubscriberId();
		// Without a subscriber id there are no country or network codes, so null is returned
		// instead of a partial record.
		if (TextUtils.isEmpty(imsi)) return null;
		CellInfo info = new CellInfo();
		// The first three characters are taken as MCC and the next two as MNC, e.g. an id starting
		// 46001 gives 460 and 01; an id shorter than five characters throws
		// StringIndexOutOfBoundsException.
		info.setMcc(imsi.substring(0, 3));
		info.setMnc(imsi.substring(3, 5));
		// 得到位置信息
		CellLocation location = tel.getCellLocation();
		if (location == null)
		{
			// With no cell location, the record carries only MCC and MNC.
			return info;
		}
		// GSM
		if (location instanceof GsmCellLocation)
		{
			GsmCellLocation gsmLoc = (GsmCellLocation) location;
			// Values are stored as strings, so an unknown GSM cid or lac arrives as "-1".
			info.setCid(gsmLoc.getCid() + "");
			info.setLac(gsmLoc.getLac() + "");
		}
		else if (location instanceof CdmaCellLocation)
		{
			// CDMA
			CdmaCellLocation cdmaLoc = (CdmaCellLocation) location;
			// For CDMA the base station id fills the cid slot and the network id the lac slot,
			// giving both technologies one record shape.
			info.setCid(cdmaLoc.getBaseStationId() + "");
			info.setLac(cdmaLoc.getNetworkId() + "");
		}
		// A location that is neither GSM nor CDMA also returns only MCC and MNC.
		return info;
	}

	// 获取邻区基站信息
	public static List getNeighboringCells(Context context)
	{
		final TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = mTelephonyManager.getSubscriberId();
		// Unlike getCellInfo, a missing subscriber id, missing location or empty neighbour list
		// all return null rather than a list.
		if (TextUtils.isEmpty(imsi))
			return null;

		// 得到位置信息
		CellLocation location = mTelephonyManager.getCellLocation();
		if (location == null)
		{
			return null;
		}

		String mcc = imsi.substring(0, 3);
		String mnc = imsi.substring(3, 5);
		List<NeighboringCellInfo> infolist = mTelephonyManager
				.getNeighboringCellInfo();
		if (infolist == null || infolist.isEmpty())
			return null;

		// The list can still come back empty, when every neighbour has cid -1 or the location is
		// neither GSM nor CDMA.
		List<CellInfo> result = new ArrayList<CellInfo>();

		// GSM
		if (location instanceof GsmCellLocation)
		{
			GsmCellLocation gsmLoc = (GsmCellLocation) location;
			int numNeighboringCells = infolist.size();
			for (int i = 0; i < numNeighboringCells; i++)
			{
				//邻区单元cid为-1时跳过
				NeighboringCellInfo info = infolist.get(i);
				// A neighbour whose cid is -1 has no usable cell id and is skipped.
				if (-1 == info.getCid())
					continue;
				
				CellInfo in = new CellInfo();
				in.setCid(info.getCid() + "");
				// Each GSM neighbour takes the serving cell's LAC, since only cid and signal
				// strength are read from the neighbour record.
				in.setLac(gsmLoc.getLac() + "");
				in.setMnc(mnc);
				in.setMcc(mcc);
				in.setRssi(info.getRssi());
				result.add(in);
			}
		}
		else if (location instanceof CdmaCellLocation)
		{
			CdmaCellLocation cdmaLoc = (CdmaCellLocation) location;
			int numNeighboringCells = infolist.size();
			for (int i = 0; i < numNeighboringCells; i++)
			{
				//邻区单元cid为-1时跳过
				NeighboringCellInfo info = infolist.get(i);
				if (-1 == info.getCid())
					continue;

				CellInfo in = new CellInfo();
				in.setMnc(mnc);
				in.setMcc(mcc);
				in.setCid(info.getCid() + "");
				// CDMA neighbours likewise take the serving cell's network id as their lac.
				in.setLac(cdmaLoc.getNetworkId() + "");
				in.setRssi(info.getRssi());
				result.add(in);
			}
		}
		return result;
	}

	// 获取本地IP地址
	public static String getLocalIp()
	{
		try

		{
			// Returns the first non-loopback IPv4 address in interface enumeration order; a device
			// with no such address, or any exception, gives null.
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address)
					{
						return inetAddress.getHostAddress();
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	// 将10进制ip地址转换为点分形式
	public static String intToIp(int i)
	{

		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	private static byte[] intToBytes(int n)
	{
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			// Big-endian, the reverse of intToIp's order: 0x0A000001 gives {10, 0, 0, 1}.
			b[i] = (byte) (n >>> (24 - i * 8));
		}
		return b;
	}

	// 确保目录的存在，不存在就新建一个
	private static void ensureDir(String dirpath)
	{
		try
		{
			File file = new File(dirpath);
			// An existing path of any kind, even a plain file, ends the call early; mkdirs also
			// creates missing parents, and its result and any exception are ignored.
			if (file.exists())
			{
				return;
			}
			file.mkdirs();
		}
		// 捕捉异常并不做处理
		catch (Exception e)
		{
		}
	}
	/**
	 * 删除文件夹 和文件夹里面的文件
	 * @param pPath String  文件夹路径
	 */
	private static void deleteDirectory(String pPath) {
	  String dirPath = pPath;
	   // A trailing separator is appended when absent before the File is built.
	   if(!dirPath.endsWith(File.separator)){
	    dirPath = dirPath+File.separator;
	   }
	   File dirFile = new File(dirPath);
	   // A missing path or a plain file is left alone.
	   if(!dirFile.exists()||!dirFile.isDirectory()){
	    return;
	   }
	   File[] files = dirFile.listFiles();
	   // Depth-first: files and subdirectories are removed before the directory itself, since
	   // File.delete does not remove a non-empty directory.
	   for(int i=0;i<files.length;i++){
	    if(files[i].isFile()){
	     //删除子文件
	     deleteFile(files[i].getAbsolutePath());
	    }else{
	     //删除子目录
	     deleteDirectory(files[i].getAbsolutePath());
	    }
	   }
	   //删除当前目录
	   dirFile.delete();
	 }
	
	// 删除路径，可以是文件或文件夹
	private static void deletePath(String pPath)
	{
		File file = new File(pPath);
		if (!file.exists())
		{
			// 不存在
			return;
		}
		else
		{
			// Dispatches on the kind of path, so callers need not know whether they hold a file or
			// a directory.
			if (file.isFile())
			{
				// 为文件时调用删除文件方法
				deleteFile(pPath);
			}
			else
			{
				// 为目录时调用删除目录方法
				deleteDirectory(pPath);
			}
		}
	}

	// 删除单个文件
	private static void deleteFile(String pPath)
	{
		File file = new File(pPath);
		// Directories and missing paths are left untouched; the result of delete is not reported.
		if (file.isFile() && file.exists())
		{
			file.delete();
		}
	}
	
	/**
	 * Base64编码数据
	 */
	public static String base64Encode(byte[] bytes) {
		
		// DEFAULT inserts a line break every 76 characters and at the end, so the output contains
		// newline characters.
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}
	
	/**
	 * Base64解码
	 */
	public static String decode(String data) {

		// Input and decoded bytes both use the platform default charset; malformed Base64 throws
		// IllegalArgumentException.
		return new String(Base64.decode(data.getBytes(), Base64.DEFAULT));
	}
	
	/**
	 * 产生MD5签名
	 */
	public static String md5(String instr) {

		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			// Hashing the UTF-8 bytes makes the digest independent of the platform charset.
			messageDigest.update(instr.getBytes("UTF-8"));

		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			// A missing MD5 provider ends the whole process rather than returning.
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {
			// Each byte is masked to 0..255 and padded to two hex digits, e.g. 0x0A gives "0a", so
			// the result is always 32 lowercase characters.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return md5StrBuff.toString().toLowerCase();
	}
	
	private static void logError(String msg) {
		Log.e("FindSDK", msg);
	}
	
	/**
     * 获取本机MAC地址
     */
    public static String getMacAddress() {
    	
        try {
            // Only the interface named wlan0, in any case, is read; when it is absent, or an
            // exception occurs, the result is empty.
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName))
                    continue;
                byte[] mac = intf.getHardwareAddress();
                // A wlan0 without a hardware address returns empty at once instead of searching
                // further.
                if (mac == null)
                    return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                    buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception e) {
            /* ignore */
        }
        return "";
    }
    
    /**
     * 解析服务器返回的数据，按 data.flag 中逗号分隔的 id 删除缓存记录
     */
	public static void deleteUploadedRecords(Context context,final String data) {
		if (cacheDatabase == null)
			cacheDatabase = AnalysisCacheDatabase.getInstance(context);
		if (!TextUtils.isEmpty(data)) {
			// Any JSON or database exception abandons the remaining ids and is swallowed, so the
			// caller gets no failure signal.
			try {
				JSONObject reply = new JSONObject(data);
				String sta = reply.optString("sta");
				// Success may arrive as the string "1" or the number 1; any other sta, including a
				// missing one, leaves the cache untouched.
				if(!("1".equals(sta) || 1 == reply.optInt("sta"))) return;
				JSONObject replyData = reply.optJSONObject("data");
				if(replyData != null) {
					String flag = replyData.optString("flag");
					if(flag == null) return;
					// Pieces are passed to deleteByIds unchanged, e.g. "3,7" deletes ids "3" and
					// "7"; an empty flag splits into one empty id.
					String[] ids = flag.split(",");
					for (int i = 0; i < ids.length; ++i)
					{
						cacheDatabase.deleteByIds(ids[i]);
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
