/*
 * Base ViewModel that gives screens shared background work: deleting a job, task, point, image or
 * video locally and queueing the deletion, fetching images and videos into local files for
 * sharing, and remembering the previous job, task and object ids from the workspace. Results reach
 * observers through MutableLiveData fields that are posted from worker threads. Threads started
 * through startThread are kept in threadList and interrupted when the model is cleared.
 * deleteComponent runs on the application's thread handler instead and is not kept in that list.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.utils.SyncHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class JViewModel extends ViewModel {

	public MutableLiveData<Pair<String, Boolean>> toastMessage = new MutableLiveData<>();
	public MutableLiveData<JComponentContainer> componenetDeleted = new MutableLiveData<>();
	/**
	 * Both share fields start as null and are reset to null through setValue before each share
	 * request, so the share methods must be called on the main thread, as LiveData requires for
	 * setValue.
	 */
	public MutableLiveData<JSharedFile> imageShared = new MutableLiveData<>(null);
	public MutableLiveData<JSharedFile> videoShared = new MutableLiveData<>(null);

	/**
	 * Atomic because it may be read from worker threads; it stays true until firstLoadFinished is
	 * called.
	 */
	public AtomicBoolean firstLoad = new AtomicBoolean(true);
	protected List<Thread> threadList = new ArrayList<>();
	private String oldJobUuid;
	private String oldTaskUuid;
	private String oldObjectId;

	public void firstLoadFinished() {firstLoad.set(false);}

	/**
	 * Items flagged new are deleted outright from the local database; others go through the
	 * matching remove call so the server deletion can follow. For images, videos, points and tasks
	 * a container with a false flag is queued through addJobTask. A data sync for the workspace
	 * project then starts and the container is posted. For an unmatched component type the
	 * container stays null and null is posted.
	 */
	public void deleteComponent(JComponent jComponent) {
		JApplication.instance.getThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				JComponentContainer container = null;
				if (jComponent instanceof JImage) {
					//delete the image
					JImage jImage = (JImage) jComponent;
					JImage deleteMe = J2MDbHelper.getInstance().getImage(jImage.getUuid());
					if (deleteMe != null) {
						if (deleteMe.isNew()) {
							J2MDbHelper.getInstance().deleteImage(jImage.getUuid());
						} else {//to be deleted on server
							J2MDbHelper.getInstance().removeImage(jImage.getUuid());
						}
					}
					container = new JComponentContainer("IMG", jImage, false);
					J2MDbHelper.getInstance().addJobTask(container);

				} else if (jComponent instanceof JVideo) {
					//delete the video
					JVideo jVideo = (JVideo) jComponent;
					JVideo deleteMe = J2MDbHelper.getInstance().getVideo(jVideo.getUuid());
					if (deleteMe != null) {
						if (deleteMe.isNew()) {
							J2MDbHelper.getInstance().deleteVideo(jVideo.getUuid());
						} else {//to be deleted on server
							J2MDbHelper.getInstance().removeVideo(jVideo.getUuid());
						}
					}
					container = new JComponentContainer("VID", jVideo, false);
					J2MDbHelper.getInstance().addJobTask(container);

				} else if (jComponent instanceof JPoint) {
					//delete the point
					JPoint jPoint = (JPoint) jComponent;
					JPoint deleteMe = J2MDbHelper.getInstance().getPoint(jPoint.getUuid());
					if (deleteMe != null) {
						if (deleteMe.isNew()) {
							J2MDbHelper.getInstance().deletePoint(deleteMe.getUuid());
						} else {//to be deleted on server
							J2MDbHelper.getInstance().removePoint(deleteMe.getUuid());
						}
					}
					// Unlike the other branches, this container holds the stored point returned by
					// getPoint, which is null when no stored point was found.
					container = new JComponentContainer("PT", deleteMe, false);
					J2MDbHelper.getInstance().addJobTask(container);

				} else if (jComponent instanceof JTask) {
					//delete the task
					JTask jTask = (JTask) jComponent;
					if (J2MDbHelper.getInstance().getTask(jTask.getUuid()) != null) {
						// The new flag is read from the passed task, not from the stored copy.
						if (jTask.isNew()) {
							J2MDbHelper.getInstance().deleteTask(jTask.getUuid(), true);
						} else {//to be deleted on server
							J2MDbHelper.getInstance().removeTask(jTask.getUuid());
						}
					}
					//send to server
					container = new JComponentContainer("TSK", jTask, false);
					J2MDbHelper.getInstance().addJobTask(container);

				} else if (jComponent instanceof JJob) {
					//delete the job
					JJob jJob = (JJob) jComponent;
					JJob deleteMe = J2MDbHelper.getInstance().getJob(jJob.getUuid());
					if (deleteMe != null) {
						if (deleteMe.isNew()) {
							J2MDbHelper.getInstance().deleteJob(jJob.getUuid(), true);
						} else {//to be deleted on server
							J2MDbHelper.getInstance().removeJob(jJob.getUuid());
						}
					}
					//send to server
					container = new JComponentContainer("JPT", jJob, false);
				}
				// The sync starts only after the local delete or remove and the queueing, so it
				// sees those changes.
				SyncHelper.startDataSync(JWorkspace.getInstance().getProjectName());
				componenetDeleted.postValue(container);
			}
		});

	}

	/**
	 * The Authorization header is added only when auth is non-null. The worker thread blocks on
	 * the Glide future, and if the download fails imageFile stays null and a share result with no
	 * file is posted.
	 */
	public void shareImage(String url, String filename, String auth, JSharedFile.JShareMode mode) {
		imageShared.setValue(null);
		startThread(new Thread(new Runnable() {
			@Override
			public void run() {

				GlideUrl glideUrl;
				if (auth != null) {
					LazyHeaders headers = new LazyHeaders.Builder().addHeader("Authorization", auth).build();
					glideUrl = new GlideUrl(url, headers);
				} else {
					glideUrl = new GlideUrl(url);
				}

				File imageFile = null;
				try {
					imageFile = Glide.with(JApplication.instance)
							.downloadOnly()
							.load(glideUrl)
							.submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
							.get();

				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				imageShared.postValue(new JSharedFile(mode, imageFile));
			}
		}));
	}

	public void shareImage(String url, String filename, JSharedFile.JShareMode mode) {
		imageShared.setValue(null);
		startThread(new Thread(new Runnable() {
			@Override
			public void run() {
				File imageFile = null;
				boolean bExists=false;

				// A file already saved under filesDir/images is shared directly and skips the
				// download.
				if(filename!=null && !filename.isEmpty()){
					//try to open here
					File rootDir = new File(JApplication.instance.getFilesDir().getAbsolutePath() + "/images/");
					if (!rootDir.exists()) {
						rootDir.mkdirs();
					}
					File tmpFile = new File(rootDir, filename);
					imageFile=tmpFile;
					bExists=tmpFile.exists();
				}

				if(!bExists) {
					//use glide cache
					try {
						imageFile = Glide.with(JApplication.instance)
								.downloadOnly()
								.load(url)
								.signature(new ObjectKey(filename != null ? filename : url))
								.submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
								.get();

					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				imageShared.postValue(new JSharedFile(mode, imageFile));
			}
		}));
	}

	/**
	 * Looks for the file first in filesDir/videos, then in the video cache directory, and
	 * downloads it into the cache only when both miss. With a null or empty filename no lookup is
	 * made and a share result with a null file is posted.
	 */
	public void shareVideo(String url, String filename, JSharedFile.JShareMode mode) {
		videoShared.setValue(null);
		startThread(new Thread(new Runnable() {
			@Override
			public void run() {
				File videoFile = null;

				if (filename != null && !filename.isEmpty()) {
					File rootDir = new File(JApplication.instance.getFilesDir() + "/videos/");
					if (!rootDir.exists()) {
						rootDir.mkdirs();
					}
					videoFile = new File(rootDir, filename);

					if (!videoFile.exists()) {
						rootDir = new File(JApplication.instance.getCacheDir() + "/j2m_video_cache/");
						if (!rootDir.exists()) {
							rootDir.mkdirs();
						}
						videoFile = new File(rootDir, filename);
						if (videoFile.exists()) {
							// Touching a cache hit marks it as most recent, so the eviction below
							// removes it last.
							videoFile.setLastModified(System.currentTimeMillis());

						} else {
							//download stream to cache
							InputStream input = null;
							OutputStream output = null;
							HttpURLConnection connection = null;
							try {
								URL tmpUrl = new URL(url);
								connection = (HttpURLConnection) tmpUrl.openConnection();
								connection.setDoInput(true);
								connection.setDoOutput(false);
								connection.setUseCaches(false);
								connection.setConnectTimeout(5000);
								connection.setRequestProperty("Content-Type", "video/mp4");
								connection.connect();
								// A non-200 status is posted as a string error code with no file,
								// and the rest of the method is skipped.
								if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
									String errorCode = String.valueOf(connection.getResponseCode());
									videoShared.postValue(new JSharedFile(mode, null, errorCode));
									return;
								}

								input = connection.getInputStream();
								output = new FileOutputStream(videoFile);
								byte[] data = new byte[1024];
								int bytesRead;
								while ((bytesRead = input.read(data)) != -1) {
									// An interrupt from cancelThreads stops the copy and deletes
									// the partial file, and nothing is posted.
									if (Thread.currentThread().isInterrupted()) {
										input.close();
										try {
											videoFile.delete();
										} catch (Exception ignored) {
										}
										//cancelled, nothing to share
										return;
									}
									output.write(data, 0, bytesRead);
								}

							} catch (Exception e) {
								// Removes any partial download before posting a share result
								// without a file.
								videoFile.delete();
								videoShared.postValue(new JSharedFile(mode, (File) null));
								return;
							} finally {
								try {
									if (output != null) {
										output.close();
									}
									if (input != null) {
										input.close();
									}
								} catch (IOException ignored) {
								}
							}

							//clean cache
							long maxCache = CurrentUser.getInstance().getVideoCacheSize();
							double size;
							boolean deleteIt = false;
							File[] files = rootDir.listFiles();
							Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
							// When the new video is the only file, nothing is evicted.
							if (files.length > 1) {
								size = 0;
								for (int n = 0; n < files.length; ++n) {
									File file = files[n];
									if (!deleteIt) {
										size += file.length();
										if (size > maxCache) {
											deleteIt = true;
										}
									} else if (!file.getName().equals(videoFile.getName())) {
										file.delete();
									}
								}
							}
						}
					}
				}

				// Posts either the file found locally or the one just downloaded.
				videoShared.postValue(new JSharedFile(mode, videoFile));
			}
		}));
	}

	public String getString(int stringId) {
		return JApplication.instance.getString(stringId);
	}

	public String getOldJobUuid() {
		return oldJobUuid;
	}

	public String getOldTaskUuid() {
		return oldTaskUuid;
	}

	/**
	 * The saved ids are returned by the getters until resetOldJobTask clears them.
	 */
	public void rememberOldJobTask() {
		this.oldJobUuid = JWorkspace.getInstance().getJobUuid();
		this.oldTaskUuid = JWorkspace.getInstance().getTaskUuid();
	}

	public void resetOldJobTask() {
		this.oldJobUuid = null;
		this.oldTaskUuid = null;
	}

	public String getOldObjectId() {
		return oldObjectId;
	}

	public void rememberOldObjectId() {
		this.oldObjectId = JWorkspace.getInstance().getObjectId();
	}

	public void resetOldObjectId() {
		this.oldObjectId = null;
	}

	/**
	 * The thread is recorded before it starts, so cancelThreads can reach it even if it finishes
	 * at once.
	 */
	protected void startThread(Thread thread) {
		threadList.add(thread);
		thread.start();
	}

	@Override
	protected void onCleared() {
		// Interrupts outstanding work before the ViewModel is torn down.
		cancelThreads();
		super.onCleared();
	}

	/**
	 * Interrupts every thread still alive and empties the list. An exception on one entry is
	 * swallowed so the loop still reaches the rest.
	 */
	public void cancelThreads() {
		for (final Iterator<Thread> it = threadList.iterator(); it.hasNext(); ) {
			try {
				final Thread t = it.next();
				if (t != null && t.isAlive()) {
					t.interrupt();
				}
				it.remove();
			} catch (Exception e) {
			}
		}
	}

}
