/*
 * Plays and records audio on Android for a host app: each JSON command carries a "method" name
 * that executeAudioHandler dispatches, and every result or failure goes back as a device event
 * (_onload, _onplay, _onplaying, _onstop, _onrecording, _onmovepos, _onerror) through
 * sendDeviceEvent. Commands run only after the permission manager reports its permissions;
 * otherwise it requests them and onPermissionGranted runs the same dispatcher later. Playback
 * expects a load step (load, or the first half of shotplay) to set readFile and m_lTotalTime
 * before startPlay configures the one shared MediaPlayer and its timers. Recording configures the
 * one shared MediaRecorder, resolves the output path under a base directory, and stopRecording
 * measures the finished file before sending the end events. The state lives in fields that are
 * written by the dispatcher, by Timer threads and by MediaPlayer callbacks.
 */
package com.talrifen.deviceAPI;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioHandler extends TalrifenPlugin implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, TalrifenPermissionListener {

	private static final String LOG_TAG = "AudioHandler";
	
	/* AudioPlayerFile */
	private static int REASON_LOAD							= 0;
	/**
	 * Each value goes into the "reason" field of the events built by SendMsg. Playback and
	 * recording codes share the values 1, 3, 4 and 5, and a stop event uses 5 in both cases, so
	 * the event name and the "url" field (chosen by m_bRecordState) tell them apart.
	 */
	private static int REASON_PLAY_START					= 1;
	private static int REASON_RESUME						= 2;
	private static int REASON_PLAYING						= 3;
	private static int REASON_PLAY_END						= 4;
	private static int REASON_STOP							= 5;
	private static int REASON_PAUSE							= 6;
	private static int REASON_MOVEPOS						= 7;
	
	/* AudioPlayerRecord */
	private static int REASON_RECORDING_START				= 1;
	private static int REASON_RECORDING						= 3;
	private static int REASON_RECORDING_END					= 4;
	private static int REASON_RECORD_STOP					= 5;

	/**
	 * Both objects are created once in init and reused for every command, with reset between uses,
	 * until release frees them.
	 */
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;

	/**
	 * isRecording guards startRecording against a second start. isPlaying is true from startPlay
	 * until pause or stop. isRepeat is set only by Repeat and is cleared by stopPlaying.
	 * m_bTimeState decides whether periodic progress events are sent. m_bRecordState picks which
	 * file name goes into event urls.
	 */
	private boolean isRecording = false;
	private boolean isPlaying = false;
	private boolean isRepeat = false;
	private boolean m_bTimeState = false;
	private boolean m_bRecordState = false;

	/**
	 * Set by pause and cleared by resume and stopPlaying; while it is set, loadFilename refuses to
	 * load and startPlay returns without doing anything.
	 */
	private boolean m_pauseState = false;

	/**
	 * The location code is "1" or "2" for the prefixes that SendMsg and errorSend add, with "2"
	 * meaning external storage, and "3" for an http stream. saveFile and readFile hold the
	 * resolved path or URL, and the temp pair holds the name as the caller gave it, for event
	 * urls.
	 */
	private String m_strEnvironmentPath = "";
	private String saveFile = "";
	private String readFile = "";
	private String m_strtempSaveFile = "";
	private String m_strtempReadFile = "";
	/**
	 * Pan runs from 0 to 1, with 0.5 meaning centred. The repeat bounds and m_nMove are positions
	 * in milliseconds. m_nPlay_Count is the number of plays requested, where 0 means endless; it
	 * survives stopPlaying. m_nReplay_Count counts the loops done so far.
	 */
	private float m_nPan = 0.5f;
	private int m_nVolume = 10;
	private int m_nRepeat_Start = 0;
	private int m_nRepeat_End = 0;
	private int m_nPlay_Count = 0;
	private int m_nReplay_Count = 0;
	private int m_nMove = 0;

	/**
	 * m_lTotalTime is the loaded media length in ms, or a negative code from getDuration.
	 * m_lCurTime is the last playback position, or the sum of recording timer intervals.
	 */
	private long m_lTotalTime = 0;
	private long m_lCurTime = 0;

	/**
	 * playtimer checks the repeat section every 100 ms; timer sends playback progress; recordTimer
	 * sends recording progress; networkTimer polls connectivity once a second while a stream is
	 * loaded.
	 */
	private Timer playtimer = null;
	private Timer timer = null;
	private Timer recordTimer = null;
	private Timer networkTimer = null;

	public AudioHandler(String objectId) {
		super(objectId);

	}

	@Override
	public void init(JSONObject paramObject) {

		// This must run before any command, because the command handlers use mPlayer and mRecorder
		// and never create them. Registering this object as the listener routes completion and
		// error callbacks back into the repeat and stop logic below.
		mPlayer = new MediaPlayer();
		mRecorder = new MediaRecorder();

		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.reset();
		mRecorder.reset();
	}

	/**
	 * stopPlaying(false) sends an _onstop event with REASON_STOP before the player is released.
	 * stopRecording also tries to measure saveFile; any failure there is caught inside it.
	 */
	@Override
	public void release(JSONObject paramObject) {
		if (mPlayer != null) {
			stopPlaying(false);
			mPlayer.release();
		}

		if (mRecorder != null) {
			stopRecording();
			mRecorder.release();
		}

	}

	/**
	 * The method argument is not used; executeAudioHandler reads the command name from the
	 * "method" key of paramObject.
	 */
	@Override
	public void execute(String method, JSONObject paramObject) {

		Log.w(LOG_TAG, "execute paramObject:" + paramObject.toString());

		// Nothing is queued here when permissions are missing: the command runs only if
		// onPermissionGranted is later called with a paramObject to dispatch.
		TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();

		// 현재 클래스 정보를 인스턴스 변수로 저장
		npm.setClazz(this.getClass());

		// 권한 획득
		if (!npm.hasPermissions()) {
			npm.permissionrunUiThread(); // 권한 요청
		} else {
			executeAudioHandler(paramObject);
		}
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeAudioHandler(paramObject);
	}

	private void executeAudioHandler(JSONObject paramObject) {

		// A missing key ends the command with a log line and sends no _onerror event. A
		// NumberFormatException from the numeric parses below is not caught here.
		try {
			String method = paramObject.getString("method");
			if (method.equals("shotplay")) {
				String uri = "";
				String environmentPath = "";
				boolean flag = false;
				JSONObject params = paramObject.getJSONObject("params");
				uri = params.getString("filePath");
				environmentPath = params.getString("EnvironmentPath");
				if(uri.startsWith("http://")) {
					flag = serverPlayAudio(uri);
					if(flag) {
						Log.d(LOG_TAG,"http");
						startPlay("-1","-1","1","0","1");
					}
				} else {
					Log.d(LOG_TAG,"loadFilename start uri : " + uri + " environmentPath : " + environmentPath );
					loadFilename(uri, environmentPath);
					startPlay("-1","-1","1","0","1");
				}
			} 
			else if (method.equals("shotstop")) {
				stopPlaying(false);
			} 
			else if (method.equals("recordingStart")) {
				String audiofile = "";
				String samplerate = "";
				String channelconfig = "";
				String audioFormat = "";
				String environmentpath = "";
				String environmentpathstate = "";
				String time = "";
				JSONObject params = paramObject.getJSONObject("params");
				audiofile = params.getString("audiofile");
				samplerate = params.getString("samplerate");
				channelconfig = params.getString("channelconfig");
				audioFormat = params.getString("audioFormat");
				environmentpath = params.getString("EnvironmentPath");
				environmentpathstate = params.getString("intervaltimestate");
				time = params.getString("playingeventtime");
				startRecording(audiofile, samplerate, channelconfig, audioFormat, environmentpath,environmentpathstate, time);
			} 
			else if (method.equals("recpause")) {
				Log.e(LOG_TAG,"Sound Record Pause!!!");
			} 
			else if (method.equals("recresume")) {
				Log.e(LOG_TAG,"Sound Record Pause!!!");
			} 
			else if (method.equals("recordingStop")) {
				Log.e(LOG_TAG,"Sound Record Stop!!!");
				stopRecording();
			} 
			else if (method.equals("load")) {
				Log.w(LOG_TAG, "load call");
				String uri = "";
				String environmentPath = "";
				JSONObject params = paramObject.getJSONObject("params");
				uri = params.getString("target");
				environmentPath = params.getString("EnvironmentPath");
				if(uri.startsWith("http://")) {
					serverPlayAudio(uri);
				} else {
					Log.w(LOG_TAG,"http not");
					loadFilename(uri, environmentPath);
				}

			} 
			else if (method.equals("play")) {
				String count = "";
				String start = "";
				String end = "";
				String time = "";
				String timestate = "";
				Log.w(LOG_TAG,"play call ");
				JSONObject params = paramObject.getJSONObject("params");
				count = params.getString("repeatcount");
				start = params.getString("repeatstartpos");
				end = params.getString("repeatstoppos");
				time = params.getString("playingeventtime");
				timestate = params.getString("intervaltimestate");
				Log.w(LOG_TAG,"count : " + count + " start : " + start + " end : " + end + " time : " + time + " timestate : " + timestate );
				startPlay(start,end,count,time, timestate);
			} 
			else if (method.equals("pause")) {
				pause();
			} 
			else if (method.equals("resume")) {
				Log.w(LOG_TAG,"(method.equals : resume");
				resume();
			} 
			else if (method.equals("stop")) {
				stopPlaying(false);
			} 
			else if (method.equals("movePos")) {
				String time = "";
				JSONObject params = paramObject.getJSONObject("params");
				time = params.getString("desttime");
				// Integer.valueOf accepts only whole numbers here, so a value such as "1500.5"
				// throws, unlike the rounded Float parses used elsewhere.
				seekTo(Integer.valueOf(time));
			} 
			else if (method.equals("repeatplay")) {
				String count = "";
				String start = "";
				String end = "";
				String time = "";
				String timestate = "";
				JSONObject params = paramObject.getJSONObject("params");
				count = params.getString("repeatcount");
				start = params.getString("repeatstartpos");
				end = params.getString("repeatstoppos");
				time = params.getString("playingeventtime");
				timestate = params.getString("intervaltimestate");
				Repeat(start, end, count, time, timestate);
			} 
			else if (method.equals("setvolum")) {
				String volumn = "";
				JSONObject params = paramObject.getJSONObject("params");
				volumn = params.getString("volume");
				setVolume(volumn);
			} 
			else if (method.equals("setpan")) {

				JSONObject params = paramObject.getJSONObject("params");
				

				String strPan = params.getString("pan");
				float pan = Float.parseFloat(strPan);

				setPan(pan);
			}
		} catch (JSONException e) {
			Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
		}

	}

	/**
	 * Sends an _onplay event with an empty JSON body and makes no player call.
	 */
	private void play() {
		play_native();
	}

	private void play_native() {
		getApplication().sendDeviceEvent(getObjectId(), "_onplay", "{}");
	}


	// SDCARD 사용가능한지 체크
	private boolean loadRecord(String filepath) {

		// Base directory: code "2" first requires mounted external storage. On Android 11 (API R)
		// and later, "2" maps to the app's external files directory; every other case uses
		// getEnvironmentPath. m_strtempSaveFile is replaced here by the extension-corrected name,
		// so later events carry it.
		String path = "";
		m_strtempSaveFile = filepath;
		
		if (m_strEnvironmentPath.equals("2")) {
			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				errorSend("1002", "IO Exception sdcard is not mounted");
				return false;
			}
		}
		
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			if (m_strEnvironmentPath.equals("2")) {
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					path = getManager().getContext().getExternalFilesDir(null) + "/";
				}
			} else {
				path = getEnvironmentPath(m_strEnvironmentPath) + "/";
			}
		} else {
			path = getEnvironmentPath(m_strEnvironmentPath) + "/";
		}
		
		String realPath = "";
		
		if(!path.equals("")){
			realPath = path + filepath;
			// Rejects names that escape the base. For example, base "/x/files/" with
			// "../other/a.mp3" resolves to "/x/other/a.mp3", which lies outside the base, so the
			// result is error 00001.
			if (!isInsideBase(path, realPath)) {
				errorSend("00001", "parameter error");
				return false;
			}
			saveFile = realPath;
			Log.e(LOG_TAG,  "path + filepath -> " + realPath);
		}
		
		File files = new File(realPath);
		// An existing file is never overwritten: recording stops with error 1306 before the
		// recorder is configured further.
		if (files.exists() && files.isFile()) {
			errorSend("1306", "Exist file");
			return false;
		} else {
			files.setReadable(true, false);
			files.setWritable(true, false);
			files.setExecutable(true, false);
		}
		
		return true;
	}

	/**
	 * The call order follows MediaRecorder's state rules: audio source first, then format and
	 * encoder inside RecorderSetting, then output file, prepare and start. Any failure resets the
	 * recorder to idle, so the next recordingStart can begin again.
	 */
	private void startRecording(String audiofile, String samplerate,
			String channelconfig, String audioFormat, String environmentpath,String environmentpathstate,
			final String time) {

		boolean state = false;

		if (environmentpathstate.equals("0")) {
			m_bTimeState = true;
		} else {
			m_bTimeState = false;
		}
		m_strtempSaveFile = audiofile;
		// This is set before the guard so that errors raised while configuring already report the
		// save file name in their url.
		m_bRecordState = true;
		if (!isRecording) // 녹음중 아닐 때
		{
			try {
				saveFile = audiofile;
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				m_strEnvironmentPath = environmentpath;
				state = RecorderSetting(samplerate, channelconfig, audioFormat,
						saveFile);
				if (!state) {
					mRecorder.reset();
					return;
				} else {
					mRecorder.setOutputFile(saveFile);
					mRecorder.prepare();
					mRecorder.start();
					isRecording = true;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mRecorder.reset();
				errorSend("1003", "Not Supported Audio Format");
				return;
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				mRecorder.reset();
				errorSend("1003", "Not Supported Audio Format");
				return;
			}
			SendMsg("_onrecording", REASON_RECORDING_START, 0);

			// 타임 이벤트 설정
			// 최소 200으로 설정
			final int _time = Math.round(Float.valueOf(time));
			final int periodTime = _time < 200 ? 200 : _time;
			// A negative interval sends no recording events.
			if (_time >= 0) {
				recordTimer = new Timer();
				recordTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						RecordgetTime(_time);
					}
				}, Integer.valueOf(_time), periodTime);
			}
			
		}
	}

	/**
	 * Runs on the recordTimer thread once per tick. It adds the passed interval to m_lCurTime,
	 * which stopRecording zeroes, and reports it only when intervaltimestate was "0".
	 */
	private void RecordgetTime(int time) {

		m_lCurTime = m_lCurTime + time;
		if (m_bTimeState == true) {
			SendMsg("_onrecording", REASON_RECORDING, m_lCurTime);
		}
	}

	/**
	 * Returns false after it has already sent the error event, and in that case startRecording
	 * only resets the recorder. On success, saveFile holds the resolved output path.
	 */
	private boolean RecorderSetting(String samplerate, String channelconfig,
			String audioFormat, String filepath) {

		int nSamplerate = Integer.valueOf(samplerate);

		int nChannelconfig = Integer.valueOf(channelconfig);

		boolean state = false;

		String temp = "";
		String temp1 = "";

		if (!filepath.equals("")) {
			temp = filepath;

			// Everything from the first dot on is dropped before the format's extension is
			// appended. For example, "memo.take1.wav" with MP3 gives "memo.mp3".
			StringTokenizer stringtokenizer = new StringTokenizer(temp, ".");

			temp1 = stringtokenizer.nextToken();

			// Only 1 or 2 passes this check.
			if (nChannelconfig == 0 || nChannelconfig > 2) {
				errorSend("1304", "Recording Setting Error");
				return false;
			}
			mRecorder.setAudioChannels(nChannelconfig);
			try {
				// Each accepted name, in upper or lower case only, fixes the container, the
				// encoder, the allowed sample rates and the extension written to saveFile. OGG
				// allows 8000 to 44100 Hz at 50000 bps; AMR_NB allows only 8000; AMR_WB allows
				// only 16000; MP3 allows 8000 to 22050 at 32000 bps.
				if (audioFormat.equals("OGG") || audioFormat.equals("ogg")) {
					if (nSamplerate == 8000 || nSamplerate == 11025
							|| nSamplerate == 16000 || nSamplerate == 22050
							|| nSamplerate == 32000 || nSamplerate == 44100) {
						mRecorder.setAudioSamplingRate(nSamplerate);
						mRecorder.setAudioEncodingBitRate(50000);
						mRecorder
								.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						mRecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					} else {
						errorSend("1304", "Recording Setting Error");
						return false;
					}
					saveFile = temp1 + ".ogg";
				} else if (audioFormat.equals("AMR_NB")
						|| audioFormat.equals("amr_nb")) {
					if (nSamplerate == 8000) {
						mRecorder.setAudioSamplingRate(nSamplerate);
						mRecorder
								.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						mRecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					} else {
						errorSend("1304", "Recording Setting Error");
						return false;
					}
					saveFile = temp1 + ".mp3";
				} else if (audioFormat.equals("AMR_WB")
						|| audioFormat.equals("amr_wb")) {
					if (nSamplerate == 16000) {
						mRecorder.setAudioSamplingRate(nSamplerate);
						mRecorder
								.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						mRecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
					} else {
						errorSend("1304", "Recording Setting Error");
						return false;
					}
					saveFile = temp1 + ".mp3";
				} else if (audioFormat.equals("MP3")||audioFormat.equals("mp3")) {
					if (nSamplerate == 8000 || nSamplerate == 11025
							|| nSamplerate == 16000 || nSamplerate == 22050) {
						mRecorder.setAudioSamplingRate(nSamplerate);
						mRecorder.setAudioEncodingBitRate(32000);
						mRecorder
								.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						mRecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					} else {
						errorSend("1304", "Recording Setting Error");
						return false;
					}
					saveFile = temp1 + ".mp3";
				} else {
					errorSend("1003", "Not Supported Audio Format");
					return false;
				}

			} catch (RuntimeException e) {
				errorSend("1003", "Not Supported Audio Format");
				return false;
			}

			state = loadRecord(saveFile);
			if (!state) {
				return false;
			}
		} else {
			errorSend("00001", "parameter error");
			return false;
		}
		return true;
	}

	/**
	 * Renames the file at saveFile to the given path; a failed rename is ignored.
	 */
	private void moveFile(String file) {
		File f = new File(saveFile);
		f.renameTo(new File(file));
	}

	/**
	 * Any exception, including the one rethrown below, ends in the outer catch with only a stack
	 * trace, so a failed stop sends no RECORDING_END event.
	 */
	private void stopRecording() {
		try {

			// The timer is cancelled first so that no progress tick arrives after the end events.
			if (recordTimer != null) {
				recordTimer.cancel();
				recordTimer = null;
			}
			if (mRecorder != null && isRecording) {

				isRecording = false;
				try {
					// If MediaRecorder.stop throws, for example right after start, the recorder is
					// reset and a stop event carrying the ticked time goes out before the rethrow.
					mRecorder.stop();
				} catch (RuntimeException e) {
					mRecorder.reset();
					SendMsg("_onstop", REASON_RECORD_STOP, m_lCurTime);
					m_bRecordState = false;
					m_lCurTime = 0;
					throw e;
				}
				mRecorder.reset();

				// The "playtime" field of the two end events carries this ticked total, while
				// "curtime" carries the measured duration.
				m_lTotalTime = m_lCurTime;
			}

            Log.d(LOG_TAG, "saveFile : " + saveFile);
            FileInputStream fs = new FileInputStream(new File(saveFile));
            FileDescriptor fd = fs.getFD();

            // The finished recording is loaded into a separate player only to read its length
            // for the end events, so the recording end event reports the real duration and not the
            // ticked one.
            MediaPlayer player = new MediaPlayer();
            long duration;
            try {
                player.setDataSource(fd);
                player.prepare();
                duration = player.getDuration();
            } finally {
                player.release();
            }

            SendMsg("_onrecording", REASON_RECORDING_END, duration);
            SendMsg("_onstop", REASON_RECORD_STOP, duration);
            m_bRecordState = false;
            moveFile(saveFile);

			m_lTotalTime = 0;
			m_lCurTime = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Leaves readFile set and sends _onload only when the resolved file exists. Every failure
	 * clears readFile and sends an error event instead.
	 */
	private void loadFilename(String file, String environmentPath) {
		Log.w(LOG_TAG, "loadFilename call");
		m_strEnvironmentPath = environmentPath;

		// The 1008 event is built directly, without errorSend, so it has no url or curtime fields.
		if ((mPlayer != null && mPlayer.isPlaying()) || m_pauseState) {
			JSONObject paramsObj = new JSONObject();
			try {
				paramsObj.put("errorcode", "1008");
				paramsObj.put("errormsg", "Already playing");
				getApplication().sendDeviceEvent(getObjectId(), "_onerror", paramsObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		// Clearing this first means a failed load leaves no file for a later play.
		readFile = "";
		Log.w(LOG_TAG, "file :" + file);

		m_strtempReadFile = file;
		String path = "";
		
		if (m_strEnvironmentPath.equals("2")) {
			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				Log.w(LOG_TAG, "m_strEnvironmentPath.equals(2)  :");
				errorSend("1002", "IO Exception sdcard is not mounted");
				return;
			}
		}
		
		
		// The path resolution matches loadRecord; an empty path leaves realPath empty, which then
		// ends in error 1001.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			if (m_strEnvironmentPath.equals("2")) {
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					path = getManager().getContext().getExternalFilesDir(null) + "/";
				}
			} else {
				path = getEnvironmentPath(m_strEnvironmentPath) + "/";
			}
		} else {
			path = getEnvironmentPath(m_strEnvironmentPath) + "/";
		}
		
		String realPath = "";
        
        if(!path.equals("")){

			Log.w(LOG_TAG, "getPath ok!!!");
			realPath = path + file ;
			Log.w(LOG_TAG, "path + file :" +  realPath);
			if (!isInsideBase(path, realPath)) {
				errorSend("00001", "parameter error");
				return;
			}

            File targetFile = new File(realPath);
			Log.w(LOG_TAG, "getAbsolutePath() :" +  targetFile.getAbsolutePath());
            
            FileUtils.chmod(targetFile.getAbsolutePath());
        }
        
        File files = new File(realPath);
		if (files.exists() && files.isFile()) {
			Log.w(LOG_TAG, "파일 있음");
			readFile = realPath;
			// getDuration can return a negative code here, and that value becomes the "playtime"
			// of every later event.
			m_lTotalTime = getDuration(readFile);
			SendMsg("_onload", REASON_LOAD, 0);
		} else {
			errorSend("1001", "IO Exception File does not exist");
		}

	}

	/**
	 * Canonical paths resolve "." and "..". Adding the separator stops a sibling such as
	 * "/base2/x" from passing as inside "/base". Any IOException counts as outside.
	 */
	private static boolean isInsideBase(String base, String target) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(target).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns true only when a connection exists, the host answers, and the player can prepare the
	 * URL. On success the polling timer keeps running until startPlay or stopPlaying cancels it.
	 */
	private boolean serverPlayAudio(String url) {

		boolean connectedCheck = true;

		ConnectivityManager cm = (ConnectivityManager) getManager().getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConn = ni != null && ni.isConnected();
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = ni != null && ni.isConnected();

		// Replacing any earlier poller keeps only one running. Each run after the first polls once
		// a second, and on losing both Wi-Fi and mobile it sends 1004 and clears readFile, so a
		// later startPlay has nothing to play.
		if (networkTimer != null) {
			networkTimer.cancel();
		}
		networkTimer = new Timer();
		networkTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				ConnectivityManager cm = (ConnectivityManager) getManager().getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				boolean isWifiConn = ni != null && ni.isConnected();
				ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				boolean isMobileConn = ni != null && ni.isConnected();

				if (!isWifiConn && !isMobileConn) {
					errorSend("1004", "Network is not available");
					readFile = "";
					networkTimer.cancel();
				}
			}
		}, 0, 1000);

		// Code "3" matches neither prefix, so events for a stream carry the bare URL.
		m_strEnvironmentPath = "3";

		if (!isWifiConn && !isMobileConn) {
			errorSend("1004", "Network is not available");
			connectedCheck = false;
		} else {
			m_strtempReadFile = url;
			readFile = url;
			connectedCheck = true;
		}

		// A first connection with a 5 second connect timeout checks that the host answers; an
		// IOException becomes error 1005.
		if (connectedCheck) {
			HttpURLConnection conn = null;
			try {
				URL fileUri = new URL(readFile);
				conn = (HttpURLConnection) fileUri.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.connect();
			} catch (IOException e) {
				errorSend("1005", "Not reachable");
				connectedCheck = false;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		if (connectedCheck) {

			try {
				URL fileUrl = new URL(url);
				InputStream is = fileUrl.openStream();
				is.close();
				Log.d(LOG_TAG, "getduration start for =>" + url);
				// prepare blocks the calling thread while it reads the stream header to get its
				// length. Stopping and resetting afterwards leaves mPlayer idle for startPlay.
				mPlayer.reset();
				mPlayer.setDataSource(url);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.prepare();
				m_lTotalTime = mPlayer.getDuration();
				mPlayer.stop();
				mPlayer.reset();
				
				Log.d(LOG_TAG, "getduration end=>" + m_lTotalTime);
				SendMsg("_onload", REASON_LOAD, 0);
			} catch (IOException e) {
				errorSend("1003", "Not Supported Audio Format");
				connectedCheck = false;
			}
		}

		if (!connectedCheck) {
			networkTimer.cancel();
		}
		return connectedCheck;

	}

	/**
	 * Builds {"url","reason","playtime","curtime"}. The url prefix is "%USERAPP%" for code "1" and
	 * "%SD_CARD%" for code "2", and there is none otherwise. For example, recording "memo.wav" as
	 * MP3 under code "2" reports "%SD_CARD%memo.mp3".
	 */
	private void SendMsg(String Eventid, int reason, long currentpos) {

		JSONObject paramsObj = new JSONObject();

		try {
			String temp = "";

			if (m_strEnvironmentPath.equals("1")) {
				temp = "%USERAPP%";
			} else if (m_strEnvironmentPath.equals("2")) {
				temp = "%SD_CARD%";
			}

			if (m_bRecordState) {
				temp = temp + m_strtempSaveFile;
				paramsObj.putOpt("url", temp);

			} else {
				temp = temp + m_strtempReadFile;
				paramsObj.putOpt("url", temp);
			}

			paramsObj.put("reason", reason);
			paramsObj.put("playtime", m_lTotalTime);
			paramsObj.put("curtime", currentpos);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		getApplication().sendDeviceEvent(getObjectId(), Eventid, paramsObj.toString());
	}

	/**
	 * Uses the same url scheme as SendMsg, but carries the current m_lCurTime with the code and
	 * message and has no reason or playtime.
	 */
	private void errorSend(String errcode, String msg) {
		JSONObject paramsObj = new JSONObject();
		

		try {
			String temp = "";
			if (m_strEnvironmentPath.equals("1")) {
				temp = "%USERAPP%";
			} else if (m_strEnvironmentPath.equals("2")) {
				temp = "%SD_CARD%";
			}

			if (m_bRecordState) {
				temp = temp + m_strtempSaveFile;
				paramsObj.putOpt("url", temp);
			} else {
				temp = temp + m_strtempReadFile;
				paramsObj.putOpt("url", temp);
			}

			paramsObj.putOpt("curtime", m_lCurTime);

			paramsObj.putOpt("errorcode", errcode);
			paramsObj.putOpt("errormsg", msg);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		getApplication().sendDeviceEvent(getObjectId(), "_onerror", paramsObj.toString());
	}

	/**
	 * Returns silently while paused (resume handles that case) and does nothing more while already
	 * playing. Count and start values of "-1" keep what earlier calls stored.
	 */
	private void startPlay(String start, String end, String count, String time, String timestate) {

		m_nReplay_Count = 0;

		Log.d(LOG_TAG, "start=>" + start + " end=>" + end + " count=>" + count
				+ " time=>" + time + " timestate=>" + timestate);

		if (m_pauseState) {
			return;
		}

		// A throwaway player tests readFile first, so an unplayable source sends 1003 without
		// touching mPlayer.
		boolean formatCk = playAudioCk(readFile);

		if(formatCk) {

			Log.w("AudioHandler", "formatCk : " + formatCk);

			
			if (timestate.equals("0")) {
				m_bTimeState = true;
			} else {
				m_bTimeState = false;
			}


			if (!count.equals("-1")) {
				Log.d(LOG_TAG, "count : " + count);
				m_nPlay_Count = Math.round(Float.valueOf(count));
			}

			if (!start.equals("-1")) {
				Log.d(LOG_TAG, "start : " + start);
				m_nRepeat_Start = Math.round(Float.valueOf(start));
			}

			// With no end given, the section ends at the full length, with 1 as a floor. For
			// example, a length of 0 gives an end of 1.
			if (end.equals("-1")) {
				m_nRepeat_End = (int) m_lTotalTime;

				if (m_nRepeat_End == 0) {
					m_nRepeat_End = 1;
				}

			} else {
				m_nRepeat_End = Math.round(Float.valueOf(end));
			}
			
			// 조작 예외 처리
			if(!count.equals("-1") && !end.equals("-1")) {
				// This is checked only when both count and end were given. For example, start 5000
				// with end 3000 sends 1006 and nothing plays.
				if(m_nRepeat_Start >= m_nRepeat_End) {
					errorSend("1006", "Play Section Error!");
					return;
				}
			}

	        if (!isPlaying) { // 플레이중 아닐때.
	            try {
	                mPlayer.reset();
	                mPlayer.setVolume(1, 1);
	                // This is set before prepare, so any failure below goes through stopPlaying
	                // and sends _onstop with REASON_STOP and resets state.
	                isPlaying = true;

	                // The connectivity poller from serverPlayAudio is stopped once playback of the
	                // stream begins.
	                if (isStreaming(readFile)) {
	                    if (networkTimer != null) {
	                        networkTimer.cancel();
	                    }

	                    mPlayer.setDataSource(readFile);
	                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	                    mPlayer.prepare();
	                } else {
	                    mPlayer.setDataSource(readFile);
	                    mPlayer.prepare();
	                }

	                mPlayer.start();
	                // This reapplies the stored pan, since setPan only changes gains while
	                // isPlaying is true.
	                setPan(m_nPan);
	                if (isRepeat) {
	                    mPlayer.seekTo(m_nRepeat_Start);
	                    SendMsg("_onplay", REASON_PLAY_START, m_nRepeat_Start);
	                } else {
	                    SendMsg("_onplay", REASON_PLAY_START, 0);
	                }

	                // A seek requested while stopped is applied after start and overrides the
	                // repeat start position.
	                if (m_nMove != 0) {
	                    mPlayer.seekTo(m_nMove);
	                    m_lCurTime = m_nMove;
	                    m_nMove = 0;
	                }

	                Log.d(LOG_TAG, "m_pauseState=>" + m_pauseState + ":isPlaying=>" + isPlaying + ":isRepeat=>:m_nRepeat_Start=>" + m_nRepeat_Start + ":m_nRepeat_End=>" + m_nRepeat_End);
	                Log.d(LOG_TAG, ":m_nReplay_Count11=>" + m_nReplay_Count + ":m_nMove=>" + m_nMove);

	                // The 100 ms section check also keeps m_lCurTime current for pause and stop
	                // events.
	                playtimer = new Timer();
	                playtimer.schedule(new TimerTask() {
	                    @Override
	                    public void run() {
	                        getTimeEndCheck();
	                    }
	                }, 100, 100);

	                // The progress timer starts only for a positive whole-number time; a value
	                // such as "250.5" throws and ends playback through the catch below.
	                if (Integer.valueOf(time) > 0) {
	                    timer = new Timer();
	                    timer.schedule(new TimerTask() {
	                        @Override
	                        public void run() {
	                            getTime();
	                        }
	                    }, Integer.valueOf(time), Integer.valueOf(time));
	                }

	            } catch (IOException e) {
					stopPlaying(false);
				} catch (Exception e) {

					stopPlaying(false);
					Log.d(LOG_TAG, "Exception!! : " + e.toString());
							
				}
			}
			
		} else {
			Log.d(LOG_TAG, "Not Supported Audio Format");
			errorSend("1003", "Not Supported Audio Format");
		}

	}

	/**
	 * Does the same reset and timer cancel as stopPlaying but sends no event, and stops the player
	 * only when it exists.
	 */
	private boolean stopPlayingWillDestroy() {

		Log.d(LOG_TAG, "stopPlayingWillDestroy::m_nReplay_Count=>"
				+ m_nReplay_Count);

		m_lCurTime = 0;
		m_pauseState = false;
		isPlaying = false;
		isRepeat = false;
		m_nRepeat_Start = 0;
		m_nRepeat_End = 0;
		m_nReplay_Count = 0;
		m_nMove = 0;

		if (networkTimer != null) {
			networkTimer.cancel();
			networkTimer = null;
		}

		if (playtimer != null) {
			playtimer.cancel();
			playtimer = null;
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

			
		if (mPlayer != null) {
			mPlayer.stop();
		}

		return true;
		
	}

	private boolean getIsPlaying() {

		return isPlaying;
		
	}

	/**
	 * stoped is true for a natural end or a player error: the event then carries REASON_PLAY_END
	 * and mPlayer.stop is skipped. The event is sent before m_lCurTime is cleared, so it reports
	 * the last position. Pan and m_nPlay_Count keep their values.
	 */
	private boolean stopPlaying(boolean stoped) {

		Log.d(LOG_TAG, "stopPlaying::m_nReplay_Count=>" + m_nReplay_Count);

		if (stoped) {
			SendMsg("_onstop", REASON_PLAY_END, m_lCurTime);
		} else {
			SendMsg("_onstop", REASON_STOP, m_lCurTime);
		}

		m_lCurTime = 0;
		m_pauseState = false;
		isPlaying = false;
		isRepeat = false;
		m_nRepeat_Start = 0;
		m_nRepeat_End = 0;
		m_nReplay_Count = 0;
		m_nMove = 0;

		if (networkTimer != null) {
			networkTimer.cancel();
			networkTimer = null;
		}

		if (playtimer != null) {
			playtimer.cancel();
			playtimer = null;
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (!stoped) {
			mPlayer.stop();
		}

		return true;
	}

	/**
	 * Runs every 100 ms on the playtimer thread, so playback can run about that far past the
	 * section end before the seek. For example, with count 3 the section plays three times:
	 * replays 0 and 1 seek back, and at 2 it stops.
	 */
	private void getTimeEndCheck() {

		if (isPlaying) {
			m_lCurTime = getCurrentPosition();

			if (isRepeat && m_lCurTime > m_nRepeat_End) {
				if (m_nPlay_Count == 0
						|| !(m_nReplay_Count >= m_nPlay_Count - 1)) {
					mPlayer.seekTo(m_nRepeat_Start);
				} else {
					stopPlaying(false);
				}
				m_nReplay_Count++;

			}
		}
	}

	/**
	 * Runs on the progress timer thread. The position is stored even when events are off.
	 */
	private void getTime() {

		if (isPlaying) {
			m_lCurTime = getCurrentPosition();
			if (m_bTimeState == true) {
				SendMsg("_onplaying", REASON_PLAYING, m_lCurTime);
			}
		}
	}

	/**
	 * Nothing to do here, because every prepare in this class is synchronous or discarded.
	 */
	@Override
	public void onPrepared(MediaPlayer mPlayer) {
	}

	/**
	 * This handles looping when no repeat section cuts playback short. For example, with count 2
	 * the first completion restarts playback and the second calls stopPlaying(true). A count of 0,
	 * or a negative count, restarts indefinitely, because m_nPlay_Count - 1 then never equals the
	 * non-negative replay counter.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {

		if (m_nPlay_Count < 0 || m_nReplay_Count != m_nPlay_Count - 1) {

			if (m_nPlay_Count == 0) {
				mPlayer.start();
			} else if ((m_nPlay_Count - 1 != m_nReplay_Count)) {
				mPlayer.start();
			}

			m_nReplay_Count++;
		} else {
			isPlaying = false;
			Log.d(LOG_TAG, "stopPlaying();");
			stopPlaying(true);
		}

	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {

		JSONObject parmeObj = new JSONObject();
		

		try {
			// The raw MediaPlayer what and extra numbers become errorcode and errormsg, and no url
			// field is added.
			parmeObj.put("errorcode", what);
			parmeObj.put("errormsg", extra);
			
			getApplication().sendDeviceEvent(getObjectId(), "_onerror", parmeObj.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Playback is ended here and true is returned, so MediaPlayer does not call onCompletion
		// after the error.
		stopPlaying(true);
		return true;
	}

	/**
	 * Returns -1 whenever isPlaying is false, including while paused.
	 */
	protected long getCurrentPosition() {

		if (isPlaying) {
			return mPlayer.getCurrentPosition();
		} else {
			return -1;
		}

	}

	private boolean isStreaming(String file) {
		if (file.contains("http://")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the length in ms, or a code: -2 by default, -3 when a local file cannot be opened or
	 * prepared, and -4 when reading a playing stream's length fails. When not playing, a temporary
	 * player measures the file and is always released.
	 */
	protected long getDuration(String file) {
		long duration = -2;
		if (!isPlaying) {
			MediaPlayer player = new MediaPlayer();
			try {

				if (isStreaming(file)) {

					if (isStreaming(file)) {
						duration = player.getDuration();
						player.reset();
					} else {
						return duration;
					}

				} else {
					FileInputStream fs;

					try {
						fs = new FileInputStream(new File(file));
						FileDescriptor fd = fs.getFD();
						player.reset();
						player.setDataSource(fd);
						player.prepare();
						duration = player.getDuration();
						player.reset();
					} catch (Exception e) {
						e.printStackTrace();
						return -3;
					}
				}
			} finally {
				player.release();
			}
		} else {
			if (isPlaying) {
				if (!isStreaming(file)) {
					duration = mPlayer.getDuration();
				} else if (isStreaming(file)) {

					try {
						duration = mPlayer.getDuration();

					} catch (Exception e) {
						e.printStackTrace();
						return -4;
					}
				}
			} else {
				return duration;
			}
		}
		return duration;

	}

	/**
	 * Returns the new isPlaying, which is false after a pause. The timers keep running, but they
	 * do nothing while isPlaying is false. The event reports the position saved by the last 100 ms
	 * tick.
	 */
	private boolean pause() {
		if (isPlaying) {
			mPlayer.pause();
			isPlaying = false;
			m_pauseState = true;

			SendMsg("_onstop", REASON_PAUSE, m_lCurTime);
		}

		return isPlaying;
	}

	/**
	 * Keys off the player's own running state rather than m_pauseState. The timers from startPlay
	 * were never cancelled, so setting isPlaying restores the section checks and progress events.
	 */
	private boolean resume() {
		if (!mPlayer.isPlaying()) {
			mPlayer.start();
			isPlaying = true;
			m_pauseState = false;
            SendMsg("_onplay", REASON_RESUME, m_lCurTime);
        }

        return isPlaying;
    }

    /**
     * When not playing, including while paused, the position is only stored, and the next
     * startPlay applies it, since resume does not read m_nMove. The event reports the requested
     * position either way.
     */
    private void seekTo(int pos) {
        if (isPlaying && mPlayer != null) {
            mPlayer.seekTo(pos);
        } else {
            m_nMove = pos;
            m_lCurTime = pos;
        }
        SendMsg("_onmovepos", REASON_MOVEPOS, pos);
    }

	/**
	 * Fractional values are rounded, for example "1500.4" becomes 1500. startPlay parses the same
	 * strings again and turns an end of "-1" into the full length.
	 */
	private void Repeat(String start, String end, String count, String time, String timeState) {
		m_nRepeat_Start = Math.round(Float.valueOf(start));
		m_nRepeat_End = Math.round(Float.valueOf(end));
		m_nPlay_Count = Math.round(Float.valueOf(count));
		isRepeat = true;

		startPlay(start, end, count, time, timeState);
	}

    /**
     * A value of "-1" leaves the system music volume unchanged; the change shows the system volume
     * UI.
     */
    private void setVolume(String strVolum) {

        if (!strVolum.equals("-1")) {

            AudioManager audiMgr = (AudioManager) getManager().getActivity().getSystemService(android.content.Context.AUDIO_SERVICE);

            m_nVolume = setVolumeChange(strVolum);
            audiMgr.setStreamVolume(AudioManager.STREAM_MUSIC, m_nVolume, AudioManager.FLAG_SHOW_UI);

        }

    }
    
	/**
	 * Scales a 0-to-1 fraction to a 0-to-15 step and rounds it: "0.5" gives 7.5, which rounds to
	 * 8. Nothing here clamps the result, so "2" gives 30.
	 */
	public int setVolumeChange(String strVol) {

		int volume = 0;

		float fTemp = Float.valueOf(strVol);

		fTemp = fTemp * 15;

		volume = Math.round(fTemp);

		return volume;
	}

	private void setPan(float pan) {

		Log.e(LOG_TAG, "pan -> " + pan);

		// -1 is kept as a "centred" marker; other negatives clamp to 0 and values above 1 clamp to
		// 1. The value is stored even when not playing.
		if(pan != -1 && pan < 0){
			pan = 0;
		}
		
		if(pan > 1){
			pan = 1;
		}

		
		m_nPan = pan;

		if (isPlaying) {
			mPlayer.setVolume(1, 1);
			// Right gain equals pan and left gain is one minus pan: 0.8 gives left 0.2 and right
			// 0.8. A pan of 0.5 or -1 gives both sides full gain, not half.
			if (m_nPan != -1 && m_nPan != 0.5) {
				float left = 1;
				float right = 1;

				right = m_nPan;
				left = 1 - right;

				mPlayer.setVolume(left, right);
			} else {
				mPlayer.setVolume(1, 1);
			}
		}

	}
	
	/**
	 * Only errors thrown at once by setDataSource or prepareAsync count as unsupported. The player
	 * is reset and released in finally right after the asynchronous prepare begins, so failures
	 * found later in that prepare do not change the result.
	 */
	private boolean playAudioCk(String uri)
	{
		MediaPlayer mPlayer = new MediaPlayer();
		
		mPlayer.reset();
		try {
			mPlayer.setDataSource(uri);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.prepareAsync();
		}
		catch(IllegalStateException e)
		{
			return false;
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			mPlayer.reset();
			mPlayer.release();
		}
		
		return true;
	}

}
