/*
 * Prepares the choice of an external SQLite file for a map layer. loadDataSources runs on the
 * app's thread handler: it fetches the layer's feature count, collects SQLite files from the
 * external database directory, records for each file whether it already holds the layer's table,
 * and signals the end through loadingResult. createDatabase appends a new file and reports it
 * through newDatabase. fileList stays null until loadDataSources has built it, so the list
 * accessors and createDatabase depend on that call having run.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ChooseDbModel extends JViewModel {

	public MutableLiveData<JResult> loadingResult = new MutableLiveData<>();
	public MutableLiveData<File> newDatabase = new MutableLiveData<>();
	public HashMap<File, Boolean> existingMap = new HashMap<>();
	private List<File> fileList;
	private final JMapLayer jMapLayer;
	/**
	 * Stays -1 until a feature count request succeeds.
	 */
	private long featureCount = -1;

	public ChooseDbModel(JMapLayer jMapLayer) {
		this.jMapLayer = jMapLayer;
	}

	public JMapLayer getjMapLayer() {
		return jMapLayer;
	}

	public long getFeatureCount() {
		return featureCount;
	}

	public void loadDataSources() {
		JApplication.instance.getThreadHandler().post(new Runnable() {
			@Override
			public void run() {

				// check for internet connection
				if (!JNetworkHelper.hasInternet()) {
					loadingResult.postValue(JResult.getError(getString(R.string.t_no_internet)));
				}

				// get the feature count
				JResult countResult = JWfsParser.getFeatureCount(jMapLayer, null);
				if (!countResult.isError()) {
					featureCount = (Long) countResult.getResultObject();

				} else {
					loadingResult.postValue(countResult);
					return;
				}

				//get all external dbs
				fileList = new ArrayList<>();
				JFileHelper.getSqliteFileList(fileList, JApplication.instance.getExternalDbDirectory());

				//check if the table already exists
				String tableName = jMapLayer.getLayerName();
				// An explicit iterator lets files be removed during the loop without a
				// ConcurrentModificationException.
				Iterator<File> it = fileList.listIterator();
				while (it.hasNext()) {
					File sDb = it.next();
					try {
						boolean existing = ExternalDbHelper.getInstance(sDb.getAbsolutePath()).isTableExisting(ExternalDbHelper.getValidLayerName(tableName));
						existingMap.put(sDb, existing);
					} catch (Exception e) {
						it.remove(); //not really a database
					}
				}

				loadingResult.postValue(new JResult());
			}
		});

	}

	public void createDatabase(File file) {
		//open a database and add it to the list
		startThread(new Thread(new Runnable() {
			@Override
			public void run() {
				ExternalDbHelper.getInstance(file.getAbsolutePath());
				// The new file gets no existingMap entry, so isTableExisting reports false for it.
				fileList.add(file);
				newDatabase.postValue(file);
			}
		}));

	}

	public boolean isTableExisting(File file) {
		// A file missing from the map yields null, which counts as false.
		return Boolean.TRUE.equals(existingMap.get(file));
	}

	public List<File> getFileList() {
		return fileList;
	}

	public File getSelectedDb(int i) {
		return fileList.get(i);
	}

	/**
	 * Matches by bare file name. With fileList [a.sqlite, b.sqlite] and a last download file of
	 * b.sqlite this returns 1; an empty name or no match gives -1.
	 */
	public int getSelectedDbPosition() {
		String filename = jMapLayer.getLastDownloadDbFile();
		if (!filename.isEmpty()) {
			int n = 0;
			for (File file : fileList) {
				if (file.getName().equals(filename)) {
					return n;
				}
				++n;
			}
		}
		return -1;
	}
}
