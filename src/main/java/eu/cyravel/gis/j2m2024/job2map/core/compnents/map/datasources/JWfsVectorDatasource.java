/*
 * Fetches the features of a WFS layer as JSON for the Carto map, sending one GetFeature request
 * per visible style for the current view. readMetaData builds the fixed request URL once.
 * downloadFeatures then adds a cql_filter that joins the view BBOX with the style and layer
 * filters, and passes the response stream to JOgcHelper with the creation-filter id. The
 * constructor prepares an Authorization header according to the layer's auth mode.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources;

import android.net.Uri;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.datasources.components.VectorData;
import com.carto.projections.EPSG3857;
import com.carto.renderers.components.CullState;
import com.carto.vectorelements.VectorElementVector;

import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JSortField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JWfsVectorDatasource extends JAbstractVectorDatasource {

	private Uri baseUri;
	private final String geometryColumn;
	/**
	 * Passed to JOgcHelper when parsing; "-1" means no feature is left out.
	 */
	private String FID = "-1";
	private String basicAuth = "";

	public JWfsVectorDatasource(JMapLayer jMapLayer) {
		super(jMapLayer);
		geometryColumn = jMapLayer.getGeometryColumn();
		String authMode = jMapLayer.getAuthMode();
		// Modes j and c use a stored auth configuration, mode f builds the header from the layer's
		// username and password, and any other mode sends no Authorization header.
		if (authMode.equalsIgnoreCase("j") || authMode.equalsIgnoreCase("c")) {
			basicAuth = JAuthManager.getInstance().getAuthString(jMapLayer.getAuthCfg());
		} else if (authMode.equalsIgnoreCase("f")){
			basicAuth = JNetworkHelper.getAuthenticationString(jMapLayer.getUsername(), jMapLayer.getPassword());
		}
	}

	@Override
	protected void readMetaData() {
		String imgField = jMapLayer.getImageField();
		// propertyName starts with the geometry column, then the display fields; the image field
		// is added only when it is not one of them, giving for example "geom,name,img".
		StringBuilder sb = new StringBuilder(jMapLayer.getGeometryColumn());

		boolean useImageField = false;
		JSONArray displayFieldArray = jMapLayer.getDisplayFieldArray();
		for (int i = 0; i < displayFieldArray.length(); i++) {
			try {
				JSONObject object = displayFieldArray.getJSONObject(i);
				String text = object.getString("name");
				if (text.equals(imgField)) {
					useImageField = true;
				}
				sb.append(",").append(text);
			} catch (Exception ignored) {
			}
		}
		if (!useImageField && !imgField.isEmpty()) {
			sb.append(",").append(imgField);
		}
		JSortField sortField = jMapLayer.getSortField();
		// WFS 2.0.0 names the page-size parameter count and older versions name it maxFeatures,
		// with both set to 500; features come back as JSON in EPSG:3857.
		baseUri = Uri.parse(jMapLayer.getUrl() + "?").buildUpon()
				.appendQueryParameter("request", "GetFeature")
				.appendQueryParameter("version", jMapLayer.getWfsVersion())
				.appendQueryParameter("service", "WFS")
				.appendQueryParameter("typeName", jMapLayer.getLayerName())
				.appendQueryParameter("propertyName", sb.toString())
				.appendQueryParameter("sortBy", sortField.getSortField() + " " + sortField.getSortOrder())
				.appendQueryParameter(jMapLayer.getWfsVersion().equals("2.0.0") ? "count" : "maxFeatures", "500")
				.appendQueryParameter("srsName", "epsg:3857")
				.appendQueryParameter("outputFormat", "application/json")
				.build();

	}

	/**
	 * No local database is involved.
	 */
	@Override
	protected void initDatabase() {
	}

	@Override
	public void setCreationFilter(String fid) {
		if (fid == null) {
			//do not apply creation filter
			FID = "-1";
		} else {
			FID = fid;
		}
	}

	/**
	 * allows for loading elements for the datasource
	 * parameter specifies the area to load the elements for
	 */
	@Override
	public VectorData loadElements(CullState cullState) {
		// Synchronized, so concurrent loads run one after another.
		synchronized (this) {
			VectorElementVector vev = new VectorElementVector();
			ListIterator<JStyle> styleIterator = styleList.listIterator(styleList.size());
			while (styleIterator.hasPrevious()) {
				JStyle jStyle = styleIterator.previous();

				if (!jStyle.isVisible()) continue;
				// EPSG:3857 bounds match both the srsName and the BBOX SRS sent to the server.
				MapBounds currentMapBounds = cullState.getProjectionEnvelope(new EPSG3857()).getBounds();
				downloadFeatures(currentMapBounds, jStyle, vev);
			}
			return new VectorData(vev);
		}
	}

	private void downloadFeatures(MapBounds currentMapBounds, JStyle jStyle, VectorElementVector ve) {
		// Any failure while building, requesting or parsing is caught and ignored, and
		// loadElements goes on to the next style.
		try {
			StringBuilder cq = new StringBuilder();
			MapPos max = currentMapBounds.getMax();
			MapPos min = currentMapBounds.getMin();
			// Example result: BBOX(geom,0.0,0.0,100.0,100.0, 'EPSG:3857') AND ( type=1 ).
			cq.append("BBOX(" + geometryColumn + "," + min.getX() + "," + min.getY() + "," + max.getX() + "," + max.getY() + ", 'EPSG:3857')");
			String filter = jStyle.getFilter();
			if (!filter.isEmpty()) {
				cq.append(" AND ( " + filter + " )");
			}
			if (jMapLayer.getEcqlFilter().useFilter()) {
				cq.append(" AND ( " + jMapLayer.getEcqlFilter().getCurrentQuery() + " )");
			}
			// Adds the filter to a copy of the builder, so baseUri stays the same between
			// requests.
			String urlStr = baseUri.buildUpon().appendQueryParameter("cql_filter", cq.toString()).build().toString();
			URL url = new URL(urlStr);
			HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
			if (!basicAuth.isEmpty()){
				urlCon.setRequestProperty("Authorization", basicAuth);
			}
			InputStream inputStream = urlCon.getInputStream();
			JOgcHelper.getFeaturesForMap(inputStream, jStyle, ve, FID);
			inputStream.close();
		} catch (Exception e) {

		}
	}

}
