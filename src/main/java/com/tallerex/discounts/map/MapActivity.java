/*
 * Shows one shop's locations in three tabs of a TabHost: a list, a clustered map and user
 * comments. onCreate records the screen size in the shared App object once, reads the shop id,
 * name, logo and start tab from the intent, then builds the tabs. Opening the list or map tab
 * loads the map asynchronously. Once the map is ready, and from API 23 once location permission is
 * granted, initializeMap, initMyLocation and GetCoordinatesTask run in that order.
 * GetCoordinatesTask fills both the list adapter and the ClusterManager, and the comments tab
 * loads through GetCommentsTask. Location fixes pass through onLocationChanged, which updates
 * mylocation, hands it to the list adapter and saves it to default SharedPreferences.
 */
package com.tallerex.discounts.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tallerex.discounts.ApiWork;
import com.tallerex.discounts.App;
import com.tallerex.discounts.R;
import com.tallerex.discounts.comments.AdapterComments;
import com.tallerex.discounts.comments.DataComments;
import com.tallerex.discounts.dialogs.CallBackConfirm;
import com.tallerex.discounts.dialogs.DialogAddComments;
import com.tallerex.discounts.dialogs.DialogError;
import com.tallerex.discounts.dialogs.DialogWorking;
import com.tallerex.discounts.interfaces.OnMenuCommentsClickListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity implements LocationListener {

	/**
	 * Assigned only in onMapReady, so it is null until the list or map tab has been opened; the
	 * list click, cluster handlers and GetCoordinatesTask all run after it is set.
	 */
	private GoogleMap map;
	private AdapterMarkers adapterMarkers;
	private TabHost tabHost;
	private App app;
	/**
	 * Last known position, seeded from the provider's last fix, from the saved preferences in
	 * initializeMap, or from live updates; it may stay null, in which case the coordinates request
	 * sends an empty location string.
	 */
	private Location mylocation;
	private LinearLayout ll_baner;
	private String shopName;
	private LocationManager locationManager;
	/**
	 * Picked by getBestProvider in initMyLocation and reused by onResume to register for updates
	 * again.
	 */
	private String provider;
	private AdapterComments adapterComments;
	/**
	 * startTab is an index into the tabs in the order they are added (0 list, 1 map, 2 comments)
	 * and defaults to 1; shopId defaults to 0 when the intent lacks it.
	 */
	private int startTab, shopId;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Created in initializeMap; the list's item click and GetCoordinatesTask both use it, so they
	 * depend on the map having been initialized first.
	 */
	private ClusterManager<AbstractMarker> mClusterManager;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = ((App)getApplicationContext());
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_map2);
        		
        Display display;
		// Measured once per process. Width keeps the shorter side and height the longer one
		// whatever the orientation, so a 1920x1080 landscape display still stores 1080 and 1920.
		if(app.screenWidth==0) {
			display = getWindowManager().getDefaultDisplay();
			Point sizeScreen = new Point();
			// Display.getSize exists from API 13; older devices fall back to getWidth and
			// getHeight.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(sizeScreen);
				app.screenWidth = Math.min(sizeScreen.x, sizeScreen.y);
				app.screenHeight = Math.max(sizeScreen.x, sizeScreen.y);
			} else {
				int width = display.getWidth();
				int height = display.getHeight();
				app.screenWidth = Math.min(width, height);
				app.screenHeight = Math.max(width, height);
			}
		}
		
		// Runs before the tabs are built because the tab listener and both tasks read shopId and
		// shopName, which are filled here.
		readIntentData();
		
		
		adapterMarkers = new AdapterMarkers(this);
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    	// A tapped row switches to the map tab and centres on that shop at zoom 13.
		    	tabHost.setCurrentTabByTag("map");
		    	DataMarkers dataMarkers = (DataMarkers) parent.getAdapter().getItem(position);
		    	LatLng target = new LatLng(dataMarkers.lat, dataMarkers.lng);
		    	map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 13));
		    	
		    	// Iterates over a copy of the marker collection and matches by exact double
		    	// equality with the row's coordinates; every marker that matches opens its info
		    	// window.
		    	Collection<Marker> markers = mClusterManager.getMarkerCollection().getMarkers();
		    	for (Marker marker : new ArrayList<Marker>(markers)) {
		    		if(marker.getPosition().latitude==dataMarkers.lat &&
		    		marker.getPosition().longitude==dataMarkers.lng) {
		    			marker.showInfoWindow();
		    		}
		    	}
		    }
		});
		lv.setAdapter(adapterMarkers);
		
		// Tabs are addressed both by tag ("markers", "map", "comments") and, through
		// setCurrentTab(startTab), by the index given by their add order.
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("markers");
		tabSpec.setIndicator(getString(R.string.map_list));
		tabSpec.setContent(R.id.ll_list);
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec("map");
		tabSpec.setIndicator(getString(R.string.map));
		tabSpec.setContent(R.id.ll_map);
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("comments");
		tabSpec.setIndicator(getString(R.string.tab_comments));
		tabSpec.setContent(R.id.ll_comments);
		tabHost.addTab(tabSpec);
		
		// Shrinks each tab title to one line at a pixel size from koefHeight(0.019); a tab without
		// an android.R.id.title TextView is skipped by the empty catch.
		int textFitSizeTabs = app.koefHeight(0.019);
		for(int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
			try {
				TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
				tv.setSingleLine();
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFitSizeTabs);
			} catch(Exception e){}
		}
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				
				// Both the list and map tabs start map setup, because the list is filled by
				// GetCoordinatesTask, which runs only once the map is ready. The map==null check
				// means getMapAsync is requested only while no map has been delivered.
				if(tabId.equals("markers") || tabId.equals("map")) {
					if(map==null) {
						try {
							MapFragment fm = ((MapFragment)getFragmentManager().findFragmentById(R.id.markers_map));
							fm.getMapAsync(new OnMapReadyCallback() {

								@Override
								public void onMapReady(GoogleMap googleMap) {
									map = googleMap;

									// API levels above 22 check runtime permissions; if either
									// location permission is missing, setup waits for
									// onRequestPermissionsResult.
									if (Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1) {
										if (!isHaveAllPermission()) {
										    requestForResultPermission();
										}  else {
											initializeMap();
											initMyLocation();
											new GetCoordinatesTask().execute(""+shopId);

										}
									} else {
										initializeMap();
										initMyLocation();
										new GetCoordinatesTask().execute(""+shopId);
									}
								}

							});
						} catch(Exception e){}
					}
				} else if(tabId.equals("comments")) {
					// Every switch to the comments tab builds a new adapter and fetches the
					// comments again.
					initTabComments();
					new GetCommentsTask().execute();
				}
			}
		});

		// Comes after the listener is registered so the switch to startTab reaches onTabChanged.
		tabHost.setCurrentTab(startTab);
		
		configureAD();
		
	}
	
	
	protected void initTabComments() {
		// Votes on comments are ignored on this screen.
		OnMenuCommentsClickListener callBack = new OnMenuCommentsClickListener() {

			@Override
			public void onClick(int commentId, int vote) {
			}
		};
			
		ListView listView = (ListView) findViewById(R.id.lv_comments);
		adapterComments = new AdapterComments(this, callBack);
		listView.setAdapter(adapterComments);

		TextView tvAdd = (TextView) findViewById(R.id.tv_add);
		tvAdd.setText(getString(R.string.add_comments_for)+" '"+shopName+"'");
		
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// Pull-to-refresh is disabled; the layout is used only for its spinner while
		// GetCommentsTask runs.
		swipeLayout.setEnabled(false);
		swipeLayout.setSoundEffectsEnabled(false);

		try{
			// Uses reflection to change the private trigger distance to koefHeight(0.2); if the
			// field cannot be found or set, the failure is only logged.
			Float newDistance = (float) app.koefHeight(0.2d);
			Field distance = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
			distance.setAccessible(true);
			distance.setFloat(swipeLayout, newDistance);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * getBestProvider with an empty Criteria and enabledOnly false may return a provider that is
	 * turned off. A last fix, if there is one, goes through onLocationChanged so it is shown and
	 * saved.
	 */
	private void initMyLocation() {
		// Setting locationManager is what lets onResume and onPause register and remove updates;
		// since this runs from map-ready code, live updates begin at the next onResume.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria cr = new Criteria();
		provider = locationManager.getBestProvider(cr, false);
		
		Location lastLocation = locationManager.getLastKnownLocation(provider);
		
		if(lastLocation!=null) {
			onLocationChanged(lastLocation);
		}
	}

	private void configureAD() {
		
		// When App.isRemoveBanner is false, the container is made visible from onAdLoaded;
		// otherwise it is hidden.
		ll_baner = (LinearLayout)findViewById(R.id.ll_baner);
		
		if(!app.isRemoveBanner) {
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(getString(R.string.ad_baner));
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					ll_baner.setVisibility(View.VISIBLE);
				}
			});
			
			ll_baner.addView(adView);

			// The request lists two test device IDs.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("FB64C219E6587C3FA2E03F6D2D5D00F3").build();
			adView.loadAd(adRequest);
		} else {
			ll_baner.setVisibility(View.GONE);
		}
	}
	

    /**
     * Posts the app version, OS and shopID to "reviews" and turns each array element into a
     * DataComments. It depends on initTabComments having created swipeLayout and adapterComments.
     */
    private class GetCommentsTask extends AsyncTask<String, Void , Integer>  {
    	final int ERROR = 10;
    	final int ALL_OK = 1;
    	ArrayList<DataComments> list;
    	
    	@Override
    	protected void onPreExecute() {
    		swipeLayout.setRefreshing(true);
    	}
    		
    		
		@Override
		protected Integer doInBackground(String... params) {
			// Built on the background thread and handed to the adapter only in onPostExecute, on
			// the UI thread.
			list = new ArrayList<DataComments>();
			
			 try {
				 
				//prepare post params
				 JSONObject json = new JSONObject();
				 
				 json.put("app_version", app.getVersion());
				 json.put("os_version", "andorid_" + Build.VERSION.RELEASE);
				 json.put("shopID", shopId);
				 String jsonStr = json.toString();
				 String result = ApiWork.getUrl2("reviews", "POST", jsonStr);
				 
				 JSONArray jsonArray = new JSONArray(result);
				 
				 for(int i=0; i<jsonArray.length(); i++) {
					// Each element needs all seven fields; one missing field, bad JSON or a
					// network error sends the whole load to ERROR and shows the error dialog.
					json = jsonArray.getJSONObject(i);

					int id = json.getInt("id");
					String nick = json.getString("nick");
					String comment = json.getString("reviews");
					long timestamp = json.getLong("timestamp");
					int positive = json.getInt("positive");
					int negative = json.getInt("negative");
					int type = json.getInt("type");

					list.add(new DataComments(id, nick, comment, timestamp, positive, negative, type));
				}

				return ALL_OK;
				 
			 } catch(Exception e) {
				 e.printStackTrace();
				 return ERROR;
			 }
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			swipeLayout.setRefreshing(false);
			switch (result) {
			case ALL_OK:

				adapterComments.updateArrayList(list);
				adapterComments.notifyDataSetChanged();
				((ListView)findViewById(R.id.lv_comments)).setSelection(0);
				
				// An empty result hides the whole list container, not just the spinner.
				if(list.size()>0) swipeLayout.setVisibility(View.VISIBLE);
				else swipeLayout.setVisibility(View.GONE);
				
			break;
				
			case ERROR:	
				new DialogError(MapActivity.this, getString(R.string.error), getString(R.string.error_host_problem));
			break;
				
			default:
			break;
			}
		}
    }		
    
    
    /**
     * params[0] is the shop id as a string. The JSON response is stored raw in jArray and parsed
     * in onPostExecute, because marker and adapter changes must happen on the UI thread.
     */
    private class GetCoordinatesTask extends AsyncTask<String, Void , Integer>  {
    	final int ERROR = 10;
    	final int ALL_OK = 1;
		DialogWorking dialog;
		JSONArray jArray;

		@Override
        protected void onPreExecute() {
			// Created before the request starts and dismissed in onPostExecute whatever the
			// result.
			dialog = new DialogWorking(MapActivity.this, "");
        }
    		
    		
		@Override
		protected Integer doInBackground(String... params) {
			
			 String myLocationStr = "";
			 if(mylocation!=null) myLocationStr = mylocation.getLatitude()+","+mylocation.getLongitude();
			
			 try {
				
				//prepare post params
				JSONObject json = new JSONObject();
				
				json.put("app_version", app.getVersion());
				json.put("os_version", "andorid_" + Build.VERSION.RELEASE);
				json.put("locale", Locale.getDefault().getLanguage());
				// location is "lat,lng" built from mylocation, or an empty string when no position
				// is known.
				json.put("shopID", ""+params[0]);
				json.put("location", myLocationStr);
				json.put("shopName", shopName);
				
				String jsonStr = json.toString();
			 
				String result = ApiWork.getUrl2("coordinates", "POST", jsonStr);

				jArray = new JSONArray(result);

				return ALL_OK;
				 
			 } catch(Exception e) {
				 e.printStackTrace();
				 return ERROR;
			 }
		}
		
		private void addMarkers(String address, double lng, double lat) {
			map.addMarker(new MarkerOptions()
	        .title(address)
	        .position(new LatLng(lat,lng))
	        .icon(BitmapDescriptorFactory.defaultMarker(240))
	    		);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			dialog.dismiss();
			if(result==ALL_OK) {

				app.sendTrackerInfo("show map", shopName, "");

				try {
		            ArrayList<DataMarkers> list = new ArrayList<DataMarkers>();
					for(int i=0; i<jArray.length(); i++) {
						// Each element needs lat, long and address; a bad element ends the loop
						// through the empty catch, keeping the items already passed to the
						// ClusterManager.
						JSONObject jObj = jArray.getJSONObject(i);
						double lat = jObj.getDouble("lat");
						double lng = jObj.getDouble("long");
						String name = jObj.getString("address");
						
						list.add(new DataMarkers(name, lat, lng, 0, 0));

						mClusterManager.addItem(new AbstractMarker(lat, lng, name));
					}
					adapterMarkers.updateArrayList(list);
					
					// Camera order: the user's position at zoom 12 if known, otherwise the first
					// shop at zoom 9, otherwise it stays where it is.
					if(mylocation!=null) {
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mylocation.getLatitude(), mylocation.getLongitude()), 12));
					} else {
						if(list.size()>0)
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(list.get(0).lat, list.get(0).lng), 9));
					}
					
					adapterMarkers.setMyLocation(mylocation);
					adapterMarkers.notifyDataSetChanged();
				} catch(Exception e) {}

			 	// Runs even if parsing stopped early, so whatever items were added are drawn.
			 	mClusterManager.cluster();
				
			}
		}
    }		
    

	private void changeCamera(GoogleMap map, LatLng latlng, float zoom, float bearing, float tilt) {
	    CameraPosition position = CameraPosition.builder().target(latlng).zoom(zoom)
	            .bearing(bearing).tilt(tilt).build();

	    if(map!=null) map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
	}
	
	private void addMarkers2() {

		LatLng destinationLatLng = new LatLng(46.862053,35.381227);
		String title = "dssdvsdv";
		Bitmap bmpImage = null;

		bmpImage = ImageLoader.getInstance().loadImageSync("http://cdn.example/test/json/shops/logo.jpg");
		
		MarkerOptions markerOptions = new MarkerOptions()
		.position(destinationLatLng)
        .title(title)
        .icon(BitmapDescriptorFactory.fromBitmap(bmpImage))
        .icon(BitmapDescriptorFactory.fromBitmap(bmpImage))
        .draggable(true).visible(false);
		if(map.getCameraPosition().zoom>=13)
			markerOptions.visible(true);
        
		Marker marker = map.addMarker(markerOptions);

		marker.setDraggable(false);
	}

	private void addMapMarkers() {

		map.addMarker(new MarkerOptions()
		        .title("Honolulu")
		        .snippet("Capitol of the state of Hawaii")
		        .position(new LatLng(21.31, -157.85)))
		    .setDraggable(true);

		map.addMarker(new MarkerOptions()
		        .title("Diamond Head")
		        .snippet("Extinct volcano; iconic landmark")
		        .position(new LatLng(21.261941, -157.805901))
		        .icon(BitmapDescriptorFactory.defaultMarker(270)));

		map.addMarker(new MarkerOptions()
		        .title("Waikiki")
		        .snippet("A world-famous beach")
		        .position(new LatLng(21.275, -157.825))
		        .icon(BitmapDescriptorFactory.defaultMarker(240)));
	}
	
	private void initializeMap() {
	    
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the last saved fix. Zero is both the default and the "none" value, so a saved
		// latitude or longitude of exactly 0 is not restored.
		float latitude = prefs.getFloat("Latitude", 0);
		float longitude = prefs.getFloat("Longitude", 0);
		
		if(latitude != 0 && longitude != 0) {
			mylocation = new Location("");
			mylocation.setLatitude(latitude);
			mylocation.setLongitude(longitude);
		} 

		// Needs location permission, which callers check first on API 23 and above.
		map.setMyLocationEnabled(true);

		if(mylocation!=null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mylocation.getLatitude(), mylocation.getLongitude()), 10));
		}
		
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setBuildingsEnabled(false);
		map.setIndoorEnabled(false);
		map.setTrafficEnabled(false);
		// Enable / Disable rotating
		map.getUiSettings().setRotateGesturesEnabled(true);


		// Initialize the manager with the context and the map.
		mClusterManager = new ClusterManager<AbstractMarker>(this, map);

		mClusterManager.setRenderer(new MyClusterRenderer(this, map, mClusterManager));
		
		// Point the map's listeners at the listeners implemented by the cluster
		// manager.
		map.setOnCameraChangeListener(mClusterManager);
		map.setOnMarkerClickListener(mClusterManager);

		map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

			@Override
			public boolean onMyLocationButtonClick() {
				
				// With no fix a toast asks the user to enable GPS; returning false keeps the
				// default move to the user's position.
				if(map.getMyLocation()==null) app.makeToast(getString(R.string.map_enable_gps));
				else
					onLocationChanged(map.getMyLocation());

				return false;
			}
		});

		mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<AbstractMarker>() {
			@Override
			public boolean onClusterClick(Cluster<AbstractMarker> abstractMarkerCluster) {
				LatLng destinationLatLng = abstractMarkerCluster.getPosition();
				// Zooms in two levels and rounds down, e.g. zoom 9.6 becomes 11, over 300 ms;
				// returning true stops the default handling.
				float zoom = (float) Math.floor(map.getCameraPosition().zoom + 2);

				map.animateCamera(CameraUpdateFactory.newLatLngZoom(destinationLatLng, zoom), 300, null);

				return true;
			}
		});

		mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<AbstractMarker>() {
			@Override
			public boolean onClusterItemClick(AbstractMarker abstractMarkerClusterItem) {
				// Returning false keeps the default marker behaviour, such as showing the info
				// window.
				return false;
			}
		});
	    
	}

	public void onClickBack(View v) {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Asks for updates at most every 400 ms or 10 m while resumed, but only after
		// initMyLocation has set locationManager.
		if(locationManager!=null)
			locationManager.requestLocationUpdates(provider, 400, 10, this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(locationManager!=null)
			locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Saved as floats, so the stored position is less precise than the live fix; initializeMap
		// reads it back on the next setup.
		mylocation = location;
		adapterMarkers.setMyLocation(mylocation);
		adapterMarkers.notifyDataSetChanged();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putFloat ("Latitude",  (float) location.getLatitude());
        editor.putFloat ("Longitude",  (float) location.getLongitude());
        editor.commit();
	}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	private void readIntentData() {
		
		// Sizes the header's padding and its two icons from fractions passed to koefHeight.
		int margin = app.koefHeight(0.005);
		int heightIcon = app.koefHeight(0.05);
		
		View rl = findViewById(R.id.rl_top);
		rl.setPadding(margin, margin, margin, margin);
		
		ImageView imgBack = (ImageView) findViewById(R.id.img_back);
		imgBack.getLayoutParams().height = heightIcon;
		imgBack.getLayoutParams().width = heightIcon;
		
		ImageView imgLogo = (ImageView) findViewById(R.id.img_logo);
		imgLogo.getLayoutParams().height = heightIcon;
		imgLogo.getLayoutParams().width = heightIcon;
		
	    // The logo is cached in memory and on disk, drawn with rounded corners of radius 10, and
	    // shows no_image when the URL is empty or loading fails.
	    DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.transparent)
				.showImageForEmptyUri(R.drawable.no_image)
				.showImageOnFail(R.drawable.no_image)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.displayer(new RoundedBitmapDisplayer(10))
				.build();

	    app.overrideFonts(findViewById(R.id.LinearLayout1), app.koefHeight(0.025));
	    
		Intent intent = getIntent();
		// Missing extras leave shopId 0, startTab 1 and shopName null.
		if(intent!=null) {
			shopId = intent.getIntExtra("shopId", 0);
			shopName = intent.getStringExtra("shopName");
			startTab = intent.getIntExtra("startTab", 1);
			String shopLogo = intent.getStringExtra("shopLogo");
			ImageLoader.getInstance().displayImage(shopLogo, imgLogo, options);
		}
		
		TextView tvShopName = (TextView) findViewById(R.id.tv_name);
		tvShopName.setText(shopName);
	}
	
	public void onClickAddComments(View view) {
		
    	// After the dialog calls back, whether isOK is true or false, the comment list is fetched
    	// again.
    	new DialogAddComments(this, new CallBackConfirm() {
    		@Override
    		public void onConfirm(boolean isOK) {
				new GetCommentsTask().execute();
    		}
    	}, shopId);
		
	}

	/**
	 * Request code 123 is the value onRequestPermissionsResult checks.
	 */
	private void requestForResultPermission() {
		ActivityCompat.requestPermissions(
				this,
				new String[]{
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION
				},
				123
		);
	}
	
	public boolean isHaveAllPermission() {
		return isHavePermission(Manifest.permission.ACCESS_COARSE_LOCATION) && isHavePermission(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private boolean isHavePermission (String nameRequest) {
		return ContextCompat.checkSelfPermission(this, nameRequest) == PackageManager.PERMISSION_GRANTED;
	}
	
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Setup runs as soon as any one permission is granted; if none is granted nothing happens
		// and the map stays uninitialized.
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_GRANTED) {
				if(requestCode==123) {
					initializeMap();
					initMyLocation();
					new GetCoordinatesTask().execute(""+shopId);
				}
				return;
			}
		}
	}
	
}
