/*
 * Uploads one local file to the files host for a chat partner and mirrors the transfer in an
 * optional view. The outer Uploader owns a state machine guarded by mMainLocker. performUpload
 * creates an UploaderCore, whose worker thread may resize a JPEG, streams the file over HTTPS and
 * reports back through CoreSyncCallback; that callback moves the state from PREPARING to UPLOADING
 * and then to UPLOADING_DONE or ERROR. Every state change goes through setState, which starts or
 * stops the periodic progress task and refreshes the attached monitor. abort,
 * handleMainProtoDisconnected and the click listeners invalidate the current core, and a retry
 * builds a fresh core from the original path.
 */
package com.brarefen.im.data.files;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.controls.ProgressBar;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ThreadUtils;
import com.brarefen.im.utils.images.SizeLimiter;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.DevicesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class Uploader {

	/**
	 * Lifecycle of one transfer. In PREPARING, UPLOADING or UPLOADING_DONE, performUpload does
	 * nothing. From ERROR, UPLOAD_ABORTED or no state yet, it starts a new attempt if the network
	 * is available.
	 */
	public enum State {

		PREPARING, UPLOADING, UPLOADING_DONE, UPLOAD_ABORTED, ERROR;
	}

	/**
	 * Content type tags, compared with equals. They choose the upload URL flag, the monitor layout
	 * (voice versus file) and the type attribute of the extra tag.
	 */
	public static String CONTENT_TYPE_FILE = "file";
	public static String CONTENT_TYPE_VOICE = "voice";
	public static String CONTENT_TYPE_VIDEO = "video";

	private UploaderCore mCore;
	private State mState;
	private final String mFilePath;
	private final String mFileName;
	private String mPartnerId;
	/**
	 * Bytes the core reports as sent. It is zeroed on entering PREPARING or ERROR, so each new
	 * attempt starts its progress at zero.
	 */
	private long mSentSize;
	/**
	 * Duration stored for voice uploads and written as the duration field of the extra tag.
	 */
	private int mMediaLength;
	private final String mContentType;
	protected String mUUID;
	/**
	 * Guards mState, mSentSize, mFileSize, mMediaLength and mCore across the worker thread, the UI
	 * thread and outside callers.
	 */
	private Object mMainLocker = new Object();

	private View mMonitor;
	/**
	 * Hash of the attached view, so detachMonitor clears the monitor only when the caller passes
	 * that view's hash.
	 */
	private int mMonitorHash;
	private View.OnClickListener mRetryListener;
	private View.OnClickListener mAbortListener;

	/**
	 * Starts as the given or measured length; onProgress replaces it with the total the HTTP
	 * helper reports.
	 */
	private long mFileSize;

	/**
	 * A zero _file_size means the length is read from disk. A restarted transfer begins in ERROR,
	 * so performUpload below can launch a new core from it.
	 */
	public Uploader(
		String _partner,
		String _file_path,
		long _file_size,
		String _content_type,
		boolean _is_restarted,
		String _uuid) {

		mFilePath = _file_path;
		mFileName = StringUtils.getFileNameFromPath(mFilePath);
		mPartnerId = _partner;
		mContentType = _content_type;
		mUUID = _uuid;

		// fill the file size here (only when it was not passed)
		if (_file_size == 0) {
			try {
				File file = new File(mFilePath);
				_file_size = file.length();
			} catch (Throwable error) {
				setState(State.ERROR);
				return;
			} finally {
				// The finally block records whatever size was gathered, even when the length
				// lookup throws.
				mFileSize = _file_size;
			}
		} else {
			mFileSize = _file_size;
		}

		// if this uploader is older and it was marked as restart - treate him as ERROR
		if (_is_restarted) {
			setState(State.ERROR);
		} else {
			// by default first state is preparing
			setState(State.PREPARING);
		}

		// and now perform work
		performUpload();

		// The retry and abort listeners are created only after the first performUpload call has
		// returned.
		otherInit();
	}

	/**
	 * With no prior state, performUpload moves straight to PREPARING (or to ERROR when offline)
	 * and starts the core.
	 */
	public Uploader(String _partner, String _file_path, String _content_type, String _uuid) {

		mFilePath = _file_path;
		mFileName = StringUtils.getFileNameFromPath(mFilePath);
		mPartnerId = _partner;
		mContentType = _content_type;
		mUUID = _uuid;

		// fill the file size here
		long file_size = 0;
		try {
			File file = new File(mFilePath);
			file_size = file.length();
		} catch (Throwable error) {
			setState(State.ERROR);
			return;
		} finally {
			mFileSize = file_size;
		}

		// and now perform work
		performUpload();

		otherInit();
	}

	/**
	 * Listeners shared by the monitor views and dispatchGenericAction. Retry reruns performUpload;
	 * abort is a user abort that also drops the history entry.
	 */
	private void otherInit() {
		mRetryListener = new View.OnClickListener() {

			public void onClick(View v) {
				performUpload();
			}
		};

		mAbortListener = new View.OnClickListener() {

			public void onClick(View v) {
				abort(true);
			}
		};
	}

	public State getState() {
		synchronized (mMainLocker) {
			return mState;
		}
	}

	/**
	 * Stops the current core and marks the transfer aborted. With _user_call set, the transfer is
	 * also unregistered, its message is removed from history and the chat is reloaded; with false,
	 * only the transfer stops.
	 */
	public void abort(boolean _user_call) {

		synchronized (mMainLocker) {

			destroyCore();
			setState(State.UPLOAD_ABORTED);

			if (_user_call) {
				FilesProcessor.unegisterTransfer(mUUID);
				HistoryManager.HistoryProvider hp = HistoryManager.getHistoryProvider(mPartnerId, toString());
				hp.removeFromDatabase(new String[]{mUUID});
				HistoryManager.closeHistoryProvider(hp, toString(), false);
				ChatManager.ChatPair cp = ChatManager.getChatFromId(mPartnerId);
				if (null != cp) {
					cp.reloadMessages();
				}
			}
		}
	}

	public void setMediaLength(int _length) {
		synchronized (mMainLocker) {
			mMediaLength = _length;
		}
	}

	/**
	 * Invalidation makes the core's progress listener answer false, and the reference is dropped;
	 * performUpload always builds a fresh core.
	 */
	private void destroyCore() {
		if (null != mCore) {
			mCore.invalidate();
			mCore = null;
		}
	}

	private void resetCounters() {
		mSentSize = 0;
	}

	// this state machine callback exists in sync core with external locker
	private void setState(State _new_state) {

		// Repeating the current state does nothing, so the progress task is not posted again and
		// the monitor is not redrawn.
		if (mState != _new_state) {

			mState = _new_state;

			// Entering UPLOADING starts the 150 ms progress refresher; any other state removes it.
			if (mState == State.UPLOADING) {
				MT.post(mProgressUpdater);
			} else {
				MT.remove(mProgressUpdater);
			}

			// Only PREPARING and ERROR reset the counters; UPLOAD_ABORTED and UPLOADING_DONE keep
			// the last sent size for display.
			if (_new_state == State.PREPARING ||
				_new_state == State.ERROR) {

				resetCounters();
			}

			updateMonitor();
		}
	}

	/**
	 * Worker for one attempt. It keeps its own copy of path, name, size and ids, so pre-processing
	 * can change the path and size without touching the outer fields. It talks to the outer object
	 * only through CoreSyncCallback.
	 */
	private class UploaderCore {

		private static final String TAG = "UploaderCore";

		/**
		 * Set once by invalidate and never cleared, so an invalidated core stays invalid.
		 */
		private boolean mInvalidated = false;

		private Thread mWorkThread;
		private String mPath;
		private String mName;
		private long mSize;
		private String mContentType;
		private String mPartnerId;
		private String mUUID;
		private boolean mItIsJpeg;

		private CoreSyncCallback mCallback;

		/**
		 * Keeps checkForPreProcessing from resizing the same image twice within this core.
		 */
		private boolean mImageResized;


		// core controll methods
		private UploaderCore(
			String _file_path,
			String _file_name,
			long _file_size,
			String _content_type,
			String _partner_id,
			String _uuid,
			CoreSyncCallback _callback) {

			mPath = _file_path;
			mName = _file_name;
			mSize = _file_size;
			mContentType = _content_type;
			mPartnerId = _partner_id;
			mUUID = _uuid;

			mItIsJpeg = FilesProcessor.itIsJpegImage(_file_name);

			// and now setup callback
			mCallback = _callback;

			// and prepare flag
			mImageResized = false;
		}

		/**
		 * Only the first call logs and sets the flag. The thread reference is dropped, but the
		 * running thread is not interrupted here.
		 */
		private void invalidate() {

			synchronized (this) {

				if (!mInvalidated) {

					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Uploader invalidated");
					}

					mInvalidated = true;
					if (null != mWorkThread) {
						mWorkThread = null;
					}
				}
			}
		}

		/**
		 * When compression is enabled and the file is a JPEG not yet resized, the upload source is
		 * swapped for a resized copy in the images downloads folder. Any other file is sent
		 * unchanged.
		 */
		private void checkForPreProcessing() throws Throwable {

			/*
			 *
			 *  Pre-Processing in case of image (resize)
			 *
			 */
			if (mItIsJpeg && !mImageResized) {

				boolean compress = SettingsManager.getBooleanSetting(R.string.ft_compress_images_bool);
				if (compress) {

					String file_name = FileUtils.getFileName(mPath);
					// A file outside the downloads root is first copied into the images downloads
					// folder under a unique name, so the resize below works on that copy.
					boolean is_outgoing = !mPath.contains(FastResources.SD_ROOT_DOWNLOADS_PATH);
					if (is_outgoing) {
						String img_path = FastResources.SD_IMAGES_DOWNLOADS_PATH + file_name;
						String unic_path = MediaDatabase.createSuitableFileName(img_path);
						file_name = FileUtils.getFileName(unic_path);
						FileUtils.copyFile(mPath,
							FastResources.SD_IMAGES_DOWNLOADS_PATH,
							file_name);
					}

					mPath = FastResources.SD_IMAGES_DOWNLOADS_PATH + file_name;

					SizeLimiter.checkAndResize(mPath);

					File file_stuff = new File(mPath);

					mName = file_name;
					// From here on, name and size describe the resized file, and these are what
					// the upload sends and reports.
					mSize = file_stuff.length();

					// set that image is already resized
					mImageResized = true;

					if (LOG.isLogEnabled()) {
						LOG.DO("Uploader", "Image detected and resized (new size in bytes: " + mSize + ")");
					}
				}
			}
		}

		private void performUpload() {

			synchronized (this) {

				// All work runs on this thread. A throw from pre-processing, opening the file or
				// uploading ends in onError, and the stream is closed either way.
				mWorkThread = new Thread("Uploader thread") {

					@Override
					public void run() {

						// preapre upload
						InputStream stream = null;

						try {

							checkForPreProcessing();

							stream = new FileInputStream(mPath);

							// try to make upload
							performUploadImpl(stream);

						} catch (Throwable e) {

							// A failure after invalidation is not logged, but onError is still
							// called; the outer callback leaves an aborted state untouched.
							synchronized (this) {
								if (!mInvalidated) {
									if (LOG.isLogEnabled()) {
										LOG.DO(TAG, "Exception while uploading", e);
									}
								}
							}

							mCallback.onError();

						} finally {

							if (stream != null) {
								try {
									stream.close();
								} catch (Throwable e) {
									// nothing to do on close failure
								}
							}
						}

						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Uploader thread is exiting");
						}
					}
				};

				mWorkThread.start();
			}
		}

		/**
		 * Signals the start, builds the upload URL from the host, local id, partner and device,
		 * streams the file, then reports success with the path actually sent.
		 */
		private void performUploadImpl(InputStream src_stream) throws Throwable {

			// set state flag
			mCallback.onStartUploading();

			// url for upload selection
			String file_type_insertion_part = "";
			// At most one type flag is appended: voice gives &sound=1 and video gives &video=1. A
			// plain file whose name FilesProcessor treats as an image gives &pic=1; other files
			// add nothing.
			if (CONTENT_TYPE_VOICE.equals(mContentType)) {
				file_type_insertion_part = "&sound=1";
			} else if (CONTENT_TYPE_VIDEO.equals(mContentType)) {
				// video
				file_type_insertion_part = "&video=1";
			} else {
				if (CONTENT_TYPE_FILE.equals(mContentType)) {
					// and here we check is it image and that we upload or just file
					if (FilesProcessor.itIsImage(mName)) {
						// image file
						file_type_insertion_part = "&pic=1";
					}
				}
			}

			// The partner id and device id are URI-encoded; the UUID is inserted as it is.
			String signed_url = "https://" + Addresses.getFilesDevHost() + "/upload.php?local_id=" + mUUID
				+ "&to_jid=" + Uri.encode(mPartnerId)
				+ "&device_type=" + Uri.encode(DevicesManager.buildDeviceId())
				+ file_type_insertion_part;

			// and call core uploader implementation class
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Starting upload: UploadUrl: " + signed_url
					+ "   src name: " + mName);
			}

			// make upload operation
			HttpHelper.performUploadOneShot(
				mName,
				mSize,
				src_stream,
				signed_url,
				new ProgressListener() {

					// Answers false once the core is invalidated; otherwise it forwards the
					// progress and answers true. The argument order flips here, from (total, sent)
					// to the callback's (completed, total).
					public boolean onProgressUpdated(long _total, long _completed) {

						synchronized (this) {
							if (mInvalidated) {
								return false;
							}
						}

						// and pass progress information to main class
						mCallback.onProgress(_completed, _total);

						// logging
						if (_completed >= _total) {
							if (LOG.isLogEnabled()) {
								LOG.DO(TAG, "Completion reached:   " + _completed + "     " + _total);
							}
						}

						return true;
					}
				});

			// and we are finished here. Connection is dropped by upload utility
			if (LOG.isLogEnabled()) {
				// Success is then reported with no link and with mPath, which may be the resized
				// copy rather than the user's file.
				LOG.DO(TAG, "Connection dropped.");
			}

			// and alert we have done the work
			mCallback.onSuccess(null, mPath);
		}
	}

	/**
	 * Bridge from the core's upload path to the outer object; each implementation takes
	 * mMainLocker itself.
	 */
	private interface CoreSyncCallback {

		public void onStartUploading();

		public void onProgress(long _completed, long _total);

		public void onSuccess(String _link, String _path);

		public void onError();
	}

	// first argument is the total size, second one is the sent size
	protected interface ProgressListener {

		public boolean onProgressUpdated(long _total, long _sent);
	}

	/**
	 * Refreshes the monitor, then re-posts itself every 150 ms while the state is still UPLOADING.
	 * setState posts it on entering UPLOADING and removes it on leaving.
	 */
	private MTTask mProgressUpdater = new MTTask() {

		@Override
		public void execute() {
			updateMonitor();
			synchronized (mMainLocker) {
				if (mState == State.UPLOADING) {
					MT.post(this, 150);
				}
			}
		}
	};

	/**
	 * Starts a new attempt unless one is pending, running or done. When offline the state moves to
	 * ERROR; otherwise it becomes PREPARING and a fresh core starts its thread. Reached from the
	 * constructors, the retry listener and outside callers.
	 */
	public void performUpload() {

		synchronized (mMainLocker) {

			// If we are already in one of this states - we have nothing to do here
			if (mState == State.PREPARING ||
				mState == State.UPLOADING ||
				mState == State.UPLOADING_DONE) {

				return;
			}

			if (!Network.isNetworkAvailable()) {
				setState(State.ERROR);
				return;
			}

			// upon entering to this call we did not yet made upload because all states are in other positions
			setState(State.PREPARING);

			// and create new uploader core and pass there all nessesary data
			if (LOG.isLogEnabled()) {
				LOG.DO("Uploader", "Starting uploading for '" + mFilePath + "'");
			}

			mCore = new UploaderCore(
				mFilePath,
				mFileName,
				mFileSize,
				mContentType,
				mPartnerId,
				mUUID,
				new CoreSyncCallback() {

					// Only PREPARING advances, so an attempt that was aborted or failed first
					// cannot bring back UPLOADING.
					public void onStartUploading() {
						synchronized (mMainLocker) {
							if (mState == State.PREPARING) {
								setState(State.UPLOADING);
							}
						}
					}

					// The reported total also replaces mFileSize, so the labels show the size the
					// HTTP helper counts.
					public void onProgress(long _completed, long _total) {
						synchronized (mMainLocker) {
							mSentSize = _completed;
							mFileSize = _total;
						}
					}

					public void onSuccess(String _link, final String _uploaded_path) {

						// and here we need to make extra for this operation
						try {
							synchronized (mMainLocker) {
								// Any state other than UPLOADING means an abort or disconnect came
								// first, and the result is dropped.
								if (mState != State.UPLOADING) {
									return;
								}
							}

							// and here we need to drop flag for restarting history item here; outside
							// mMainLocker, as a history sync holds the history lock while it aborts uploaders
							HistoryManager.HistoryProvider hp = HistoryManager.getHistoryProvider(mPartnerId, "uploader_" + mUUID);
							hp.markContentMessageAsSent(mUUID);
							HistoryManager.closeHistoryProvider(hp, "uploader_" + mUUID, false);

							synchronized (mMainLocker) {
								// an abort may have come while the lock was free
								if (mState != State.UPLOADING) {
									return;
								}

								if (LOG.isLogEnabled()) {
									LOG.DO("Uploader", "Message's uploader is now marked as sent and will not be restarted");
								}

								// put to the cache this fact about UUID/file path wo we will be informed about it
								MediaDatabase.insertFilePathForConfirming(_uploaded_path, mUUID);

								// A non-empty link gets an extra tag built from it. The core
								// passes null, which takes the plain branch below.
								if (!StringUtils.isEmpty(_link)) {

									// build extra tag
									String extra = buildExtraTag(_link);

									if (LOG.isLogEnabled()) {
										LOG.DO("Uploader", "Uploading done!");
									}

									setState(State.UPLOADING_DONE);

									// and alert system for that - that we are done here
									Signals.sendSignal(
										Signals.SIGNAL_TRANSFER_STATE_UPLOADING_DONE,
										mPartnerId,
										mUUID,
										extra,
										mUUID);

								} else {
									if (LOG.isLogEnabled()) {
										LOG.DO("Uploader", "Uploading done! No need for extra");
									}

									setState(State.UPLOADING_DONE);

									// and alert system for that - that we are done here
									Signals.sendSignal(
										Signals.SIGNAL_TRANSFER_STATE_UPLOADING_DONE,
										mPartnerId,
										mUUID,
										null,
										mUUID);
								}
							}
						} catch (Throwable error) {
							// Any throw, including one from the history calls or from building the
							// extra tag, ends in ERROR, even after the state checks above passed.
							synchronized (mMainLocker) {
								setState(State.ERROR);
							}
						}
					}

					public void onError() {
						synchronized (mMainLocker) {
							// A worker failing after a user abort must not turn UPLOAD_ABORTED
							// into ERROR, so the monitor keeps offering retry.
							if (mState != State.UPLOAD_ABORTED) {
								setState(State.ERROR);
							}
						}
					}
				});

			// Called under mMainLocker; it only starts the worker thread, so the lock is released
			// right away.
			mCore.performUpload();
		}
	}

	/**
	 * Builds the message extra: a JSON object with link, name and filesize (plus duration for
	 * voice), wrapped as {"data":[...]} inside [extra ver="1" type="..." len="N"] ... [/extra],
	 * where N is the length of the wrapped JSON.
	 */
	protected String buildExtraTag(String _link) throws Throwable {

		JSONObject json = new JSONObject();
		json.put("link", _link);

		// for ogg format
		if (mContentType.equals(CONTENT_TYPE_VOICE)) {
			// A voice name has its last three characters replaced with ogg, e.g. rec.amr becomes
			// rec.ogg. A name shorter than three characters throws here, and the success path ends
			// in ERROR.
			String fixed_name = mFileName.substring(0, mFileName.length() - 3);
			fixed_name += "ogg";
			json.put("name", fixed_name);
		} else {
			json.put("name", mFileName);
		}

		json.put("filesize", mFileSize);
		if (mContentType.equals(CONTENT_TYPE_VOICE)) {
			json.put("duration", mMediaLength);
		}

		// and now make json structure
		// final format:  {"data":[{...}]}
		String full_extra = "{\"data\":[" + json.toString() + "]}";
		// len counts only the chars of full_extra: a 40-character wrapper gives len="40", and the
		// header and closing tag are not included.
		String extra = "[extra ver=\"1\" type=\"" + mContentType + "\" len=\"" + full_extra.length() + "\"]";
		extra += full_extra;
		extra += "[/extra]";

		if (LOG.isLogEnabled()) {
			LOG.DO("Uploader", "Text: " + extra);
		}

		return extra;
	}

	/**
	 * Only a running upload reacts. The state goes to ERROR first, so the worker's later onError
	 * leaves it unchanged, and then the core is invalidated.
	 */
	public void handleMainProtoDisconnected() {
		synchronized (mMainLocker) {
			if (mState == State.UPLOADING) {
				setState(State.ERROR);
				destroyCore();
			}
		}
	}

	/**
	 * True only for UPLOADING and ERROR; preparing, finished and aborted transfers count as not in
	 * progress.
	 */
	public boolean isInProgress() {
		synchronized (mMainLocker) {
			return mState == State.ERROR || mState == State.UPLOADING;
		}
	}

	public String getId() {
		return mUUID;
	}

	public String getPartnerId() {
		return mPartnerId;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getFileName() {
		return mFileName;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public String getContentType() {
		return mContentType;
	}

	/**
	 * Tap handler for non-voice transfers: pending, running or failed ones are aborted as a user
	 * abort, aborted ones are retried, and finished ones ignore the tap. The listeners take
	 * mMainLocker again inside this block, which Java's reentrant monitors allow.
	 */
	public void dispatchGenericAction() {

		if (CONTENT_TYPE_VOICE.equals(mContentType)) {
			return;
		}

		synchronized (mMainLocker) {
			if (mState == State.UPLOADING || mState == State.PREPARING) {
				// abort
				mAbortListener.onClick(mMonitor);
			} else if (mState == State.ERROR) {
				// abort
				mAbortListener.onClick(mMonitor);
			} else if (mState == State.UPLOAD_ABORTED) {
				// retry form user
				mRetryListener.onClick(mMonitor);
			}
		}
	}

	/**
	 * Stores the view and its hash, then draws the current state into it at once.
	 */
	public void attachMonitor(View _monitor) {
		mMonitor = _monitor;
		mMonitorHash = _monitor.hashCode();
		updateMonitor();
	}

	/**
	 * Clears the monitor only on a matching hash, so a caller holding an older view's hash cannot
	 * detach the current one.
	 */
	public boolean detachMonitor(int _hash) {

		if (mMonitorHash == _hash) {
			mMonitor = null;
			mMonitorHash = 0;
			return true;
		}

		return false;
	}

	/**
	 * Views are touched only on the UI thread; from any other thread the refresh is posted through
	 * MT.
	 */
	private void updateMonitor() {

		if (ThreadUtils.itIsUI()) {

			updateMonitorImpl();
		} else {

			MT.post(new MTTask() {

				@Override
				public void execute() {
					updateMonitorImpl();
				}
			});
		}
	}

	/**
	 * Nothing is drawn without a monitor; voice transfers and all other types use different
	 * layouts.
	 */
	protected void updateMonitorImpl() {

		if (mMonitor != null) {

			if (mContentType.equals(CONTENT_TYPE_VOICE)) {
				updateMonitorAsVoice();
			} else {
				updateMonitorAsFile();
			}
		}
	}

	/**
	 * Hides all three layers, then shows the one that matches a snapshot of state and sizes taken
	 * under mMainLocker, so the views are set without holding the lock.
	 */
	protected void updateMonitorAsVoice() {

		final View not_uploaded_layer =
			mMonitor.findViewById(R.id.ft_voice_not_uploaded);
		final View upload_error_layer =
			mMonitor.findViewById(R.id.ft_voice_transfer_error);

		final View uploading_layer =
			mMonitor.findViewById(R.id.ft_voice_transfer_progress);

		not_uploaded_layer.setVisibility(View.GONE);
		upload_error_layer.setVisibility(View.GONE);
		uploading_layer.setVisibility(View.GONE);

		// and update data
		State state = null;
		long file_size = 0;
		long sent_size = 0;

		// and sync access to the model
		synchronized (mMainLocker) {

			state = mState;
			file_size = mFileSize;
			sent_size = mSentSize;
		}

		// A finished transfer shows the full size as both sent and total, with 100% as the
		// percentage.
		if (state == State.UPLOADING_DONE) {

			// get UI elements
			final View button = mMonitor.findViewById(R.id.ft_voice_transfer_cancel);
			final TextView progress_label = (TextView) mMonitor.findViewById(R.id.ft_voice_transfer_progress_label);

			// show visibility for the uploading layer
			uploading_layer.setVisibility(View.VISIBLE);

			// update UI elements
			progress_label.setText(
				FastResources.getString(
				R.string.ft_transfering_downloading,
				"100%",
				StringUtils.getSizeLabel(file_size),
				StringUtils.getSizeLabel(file_size)));

			// update click listener
			button.setOnClickListener(mAbortListener);

		} else if (state == State.UPLOADING
			|| state == State.PREPARING
			|| state == State.ERROR) {

			// get UI elements
			final View button = mMonitor.findViewById(R.id.ft_voice_transfer_cancel);
			final TextView progress_label = (TextView) mMonitor.findViewById(R.id.ft_voice_transfer_progress_label);
			final ProgressBar progress_line = (ProgressBar) mMonitor.findViewById(R.id.ft_voice_transfer_progress_line);

			// show visibility for the uploading layer
			uploading_layer.setVisibility(View.VISIBLE);

			// update UI elements
			button.setOnClickListener(mAbortListener);
			progress_line.setMax(file_size);
			progress_line.setProgress(sent_size);
			progress_label.setText(
				FastResources.getString(
				R.string.ft_transfering_downloading,
				progress_line.asPercentage(),
				StringUtils.getSizeLabel(sent_size),
				StringUtils.getSizeLabel(file_size)));

			// The label stays hidden until the first byte is reported, e.g. during PREPARING or
			// after ERROR has reset the count to zero.
			progress_label.setVisibility(sent_size == 0 ? View.GONE : View.VISIBLE);

		} else if (mState == State.UPLOAD_ABORTED) {

			// get UI elements
			final TextView retry_button = (TextView) mMonitor.findViewById(R.id.ft_voice_transfer_upload);

			// show visibility for the not uploaded layer
			not_uploaded_layer.setVisibility(View.VISIBLE);

			// update UI elements
			retry_button.setOnClickListener(mRetryListener);
			retry_button.setText(
				FastResources.getString(
				R.string.ft_transfering_send,
				StringUtils.getSizeLabel(file_size)));
		}
	}

	/**
	 * Resets the indicators, action button and progress, snapshots the model under mMainLocker,
	 * then fills the views by state. The two indicators and the info and retry layers may be
	 * missing from the layout, so they are null-checked; the other views are not.
	 */
	protected void updateMonitorAsFile() {

		// get layers
		final TextView info_layer = (TextView) mMonitor.findViewById(R.id.ft_transfer_info_layer);
		final TextView retry_layer = (TextView) mMonitor.findViewById(R.id.ft_transfer_retry_layer);
		final ProgressBar progress = (ProgressBar) mMonitor.findViewById(R.id.ft_transfer_progress);
		final View action_button = mMonitor.findViewById(R.id.ft_transfer_action_button);
		final TextView main_label = (TextView) mMonitor.findViewById(R.id.ft_transfer_title);
		final TextView desc_label = (TextView) mMonitor.findViewById(R.id.ft_transfer_desc);
		final View done_indicator = mMonitor.findViewById(R.id.ft_transfer_done_indicator);
		final View not_done_indicator = mMonitor.findViewById(R.id.ft_transfer_not_done_indicator);

		// default settings
		if (null != not_done_indicator) {
			not_done_indicator.setVisibility(View.VISIBLE);
		}

		if (null != done_indicator) {
			done_indicator.setVisibility(View.GONE);
		}

		// The action button is made inert here, and no branch below makes it clickable again.
		action_button.setOnClickListener(null);
		action_button.setClickable(false);
		action_button.setFocusable(false);

		progress.setMax(0);

		// and update data
		State state = null;
		long file_size = 0;
		long sent_size = 0;

		// and sync access to the model
		synchronized (mMainLocker) {

			state = mState;
			file_size = mFileSize;
			sent_size = mSentSize;
		}

		// and now work with looks
		if (info_layer != null) {
			info_layer.setText(mFileName);
			info_layer.setVisibility(View.VISIBLE);
		}

		if (retry_layer != null) {
			String descr_text = FastResources.getString(
				R.string.ft_transfering_file_out_error,
				mFileName);
			retry_layer.setText(descr_text);
		}

		if (state == State.UPLOADING_DONE) {

			main_label.setVisibility(View.INVISIBLE);

			// update icon
			if (null != not_done_indicator) {
				not_done_indicator.setVisibility(View.GONE);
			}
			if (null != done_indicator) {
				done_indicator.setVisibility(View.VISIBLE);
			}

			// A fixed 100 of 100 gives 100% whatever the file size.
			progress.setMax(100);
			progress.setProgress(100);
			desc_label.setVisibility(View.VISIBLE);
			desc_label.setText(FastResources.getString(
				R.string.ft_transfering_downloading,
				progress.asPercentage(),
				StringUtils.getSizeLabel(file_size),
				StringUtils.getSizeLabel(file_size)));

			if (retry_layer != null) {
				retry_layer.setVisibility(View.GONE);
			}

		} else {

			if (info_layer != null) {
				info_layer.setVisibility(View.VISIBLE);
			}
			main_label.setVisibility(View.VISIBLE);

			if (state == State.UPLOADING
				|| state == State.PREPARING
				|| state == State.ERROR) {

				// Progress uses the real byte counts, and the description stays hidden until the
				// first byte is reported.
				progress.setMax(file_size);
				progress.setProgress(sent_size);
				main_label.setText(R.string.ft_transfering_cancel);
				desc_label.setText(FastResources.getString(
					R.string.ft_transfering_downloading,
					progress.asPercentage(),
					StringUtils.getSizeLabel(sent_size),
					StringUtils.getSizeLabel(file_size)));

				if (retry_layer != null) {
					retry_layer.setVisibility(View.GONE);
				}

				desc_label.setVisibility(sent_size == 0 ? View.GONE : View.VISIBLE);

			} else if (state == State.UPLOAD_ABORTED) {

				main_label.setText(FastResources.getString(
					R.string.ft_transfering_send,
					StringUtils.getSizeLabel(file_size)));

				if (retry_layer != null) {
					retry_layer.setVisibility(View.GONE);
				}

				desc_label.setVisibility(View.GONE);

			} else {

				// Reached only when no state is set, since each of the five states has a branch
				// above.
				main_label.setText("ERROR");
			}
		}
	}
}
