/*
 * Backs a list of comment rows, building each row once with a holder of its views and then binding
 * one DataComments per position. Text sizes, paddings and icon sizes are pixel values worked out
 * once in the constructor and applied only when a row is first inflated. Per-comment state (the
 * user's vote and whether the comment is the user's own) is read from app.mDBConnector.Comments on
 * every bind. A vote click changes the counters and the local vote at once, then sends the change
 * on a background task that puts them back if the request fails. A delete click opens a confirm
 * dialog, sends the delete request and fades the row out before dropping it from the list.
 */
package com.tallerex.discounts.comments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallerex.discounts.ApiWork;
import com.tallerex.discounts.App;
import com.tallerex.discounts.R;
import com.tallerex.discounts.dialogs.CallBackConfirm;
import com.tallerex.discounts.dialogs.DialogConfirm;
import com.tallerex.discounts.interfaces.OnMenuCommentsClickListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class AdapterComments extends BaseAdapter {

	public Activity context;
	public LayoutInflater inflater;
	private App app;
	/**
	 * Rows index straight into this list, and updateArrayList swaps the whole reference.
	 */
	private ArrayList<DataComments> data;
	/**
	 * Filled once from the private comments file; a missing or unreadable file leaves it empty.
	 */
	private ArrayList<DataMyComments> dataMyComments;
	/**
	 * Pixel sizes computed once from the application's scaling helpers and reused for every new
	 * row; setTextSize below reads them in COMPLEX_UNIT_PX.
	 */
	private int koef_padding;
	private int koef_img_smile_height;
	private int koef_img_close_height;
	private int koef_img_share_height;
	private int koef_ts_name;
	private int koef_ts_date;
	private int koef_ts_like;

	/**
	 * Names of files in the app's private storage, read and written through openFileInput and
	 * openFileOutput.
	 */
	private final String FILE_COMMENTS = "commentslist.tmp";
    private final String FILE_RATINGS = "ratingsslist.tmp";
    

	private OnMenuCommentsClickListener mClickListener = null;

	public AdapterComments(Activity _context, OnMenuCommentsClickListener clickListener) {
		super();
		this.app = (App) _context.getApplication();

		this.koef_padding = app.koefHeight(0.008);
		this.koef_img_smile_height = app.koefWidth(0.14);
		this.koef_img_close_height = app.koefHeight(0.03);
		this.koef_img_share_height = app.koefHeight(0.04);
		this.koef_ts_name = app.koefHeight(0.029);
		this.koef_ts_date = app.koefHeight(0.02);
		this.koef_ts_like = app.koefHeight(0.025);
		
		mClickListener = clickListener;
		
		context = _context;
		data = new ArrayList<DataComments>();
		
        dataMyComments = readMyComments();
		
		inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
    /**
     * Deserializes the ratings list; any exception while opening or reading the file returns an
     * empty list instead.
     */
    private ArrayList<DataMyRatings> readMyRatings() {
    	ArrayList<DataMyRatings> MyRatingsList = new ArrayList<DataMyRatings>();
    	try {
            FileInputStream fIn = context.openFileInput(FILE_RATINGS);
            ObjectInputStream oIn = new ObjectInputStream(fIn);
            Object obj = oIn.readObject();
            oIn.close();
            
            MyRatingsList =  (ArrayList<DataMyRatings>) obj;
            
        }catch(Exception e) {
        }
    	return MyRatingsList;
    }

    /**
     * Overwrites the comments file with the whole current list; failures are swallowed, so the
     * file may keep its older content.
     */
    private void writeMyCommets() {
        try {
            FileOutputStream fOut = context.openFileOutput(FILE_COMMENTS, Context.MODE_PRIVATE);
            ObjectOutputStream oOut = new ObjectOutputStream(fOut);
            oOut.writeObject(dataMyComments);
            oOut.close();
        } catch (Exception e) {
        }
    }

    private ArrayList<DataMyComments> readMyComments() {
    	ArrayList<DataMyComments> MyCommentsList = new ArrayList<DataMyComments>();
    	// Try-with-resources closes the file stream even when reading throws; on any exception the
    	// empty list built above is returned.
    	try (FileInputStream fIn = context.openFileInput(FILE_COMMENTS)) {
            ObjectInputStream oIn = new ObjectInputStream(fIn);
            Object obj = oIn.readObject();
            oIn.close();
            MyCommentsList =  (ArrayList<DataMyComments>) obj;
            
        }catch(Exception e) {
        }
    	return MyCommentsList;
    }



	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever rows are removed or the list is
		// replaced.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// если первый вход или обновление списка, то строим кеш
		ViewHolder holder;
		
        View rowView = convertView;
		// Views are looked up and sized only for a fresh row; a recycled row already carries those
		// sizes and its holder in the tag.
		if (convertView == null) {
			holder = new ViewHolder();

			rowView = inflater.inflate(R.layout.item_comments, null);
			// Bottom padding of two units puts a gap between rows.
			rowView.setPadding(0, 0, 0, koef_padding*2);

			holder.rl_root = rowView.findViewById(R.id.RelativeLayout1);
			
			holder.ll_item = (LinearLayout) rowView.findViewById(R.id.ll_item);
			holder.ll_item.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);

			holder.tv_name = (TextView) rowView.findViewById(R.id.tv_name);
			holder.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, koef_ts_name);
			holder.tv_name.setPadding(koef_padding, 0, 0, 0);

			holder.tv_date = (TextView) rowView.findViewById(R.id.tv_date);
			holder.tv_date.setTextSize(TypedValue.COMPLEX_UNIT_PX, koef_ts_date);
			holder.tv_date.setPadding(koef_padding, 0, 0, 0);

			holder.tv_message = (TextView) rowView.findViewById(R.id.tv_message);
			// Message text is drawn 2 px smaller than the name.
			holder.tv_message.setTextSize(TypedValue.COMPLEX_UNIT_PX, koef_ts_name - 2);
			holder.tv_message.setPadding(0, 0, 0, koef_padding);

			holder.tv_red = (TextView) rowView.findViewById(R.id.tv_red);
			holder.tv_red.setTextSize(TypedValue.COMPLEX_UNIT_PX, koef_ts_like);
			holder.tv_green = (TextView) rowView.findViewById(R.id.tv_green);
			holder.tv_green.setTextSize(TypedValue.COMPLEX_UNIT_PX, koef_ts_like);

			holder.img_smile = (ImageView) rowView.findViewById(R.id.img_smile);
			holder.img_smile.getLayoutParams().height = koef_img_smile_height;
			holder.img_smile.getLayoutParams().width = koef_img_smile_height;

			holder.img_close = (ImageView) rowView.findViewById(R.id.img_close);
			holder.img_close.getLayoutParams().height = koef_img_close_height;
			holder.img_close.getLayoutParams().width = koef_img_close_height;

			holder.img_circle_red = (ImageView) rowView.findViewById(R.id.img_circle_red);
			holder.img_circle_green = (ImageView) rowView.findViewById(R.id.img_circle_green);

			holder.img_share = (ImageView) rowView.findViewById(R.id.img_share);
			holder.img_share.getLayoutParams().height = koef_img_share_height;
			holder.img_share.getLayoutParams().width = koef_img_share_height;
			
			holder.rl_red = rowView.findViewById(R.id.rl_red);
			// Both vote buttons share the share icon's size as a square.
			holder.rl_red.getLayoutParams().height = koef_img_share_height;
			holder.rl_red.getLayoutParams().width = koef_img_share_height;
			
			holder.rl_green = rowView.findViewById(R.id.rl_green);
			holder.rl_green.getLayoutParams().height = koef_img_share_height;
			holder.rl_green.getLayoutParams().width = koef_img_share_height;

			holder.line = rowView.findViewById(R.id.line);

			app.overrideFonts(rowView);
			
			// The holder is kept in the tag so recycled rows skip every findViewById.
			rowView.setTag(holder);
			
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		DataComments dataComments = data.get(position);
		
		holder.tv_name.setText(dataComments.nick);
		// Timestamp is in seconds, so it is multiplied by 1000 for Date: 1,500,000,000 becomes
		// 1,500,000,000,000 ms; being long, the product does not overflow. The date is formatted
		// in the default locale's long style.
		holder.tv_date.setText(DateFormat.getDateInstance(DateFormat.LONG).format(new java.util.Date(dataComments.timestamp * 1000)));
		holder.tv_message.setText(dataComments.reviews);
		// Adding "" makes a string; an int passed to setText would be taken as a resource id.
		holder.tv_green.setText(dataComments.positive + "");
		holder.tv_red.setText(dataComments.negative + "");
		
		// Any type other than -1, 0 or 1 sets no image, so a recycled row keeps its previous face.
		switch (dataComments.type) {
		case -1:
			holder.img_smile.setImageResource(R.drawable.comments_face_red);
			break;
		case 0:
			holder.img_smile.setImageResource(R.drawable.comments_face_normal);
			break;
		case 1:
			holder.img_smile.setImageResource(R.drawable.comments_face_green);
			break;
		}
		
		// The user's vote decides which circle shows: -1 red, 1 green, 0 neither.
		switch (app.mDBConnector.Comments.getMyRateStatus(dataComments.id)) {
		case -1:
			holder.img_circle_green.setVisibility(View.INVISIBLE);
			holder.img_circle_red.setVisibility(View.VISIBLE);
			break;
		case 0:
			holder.img_circle_green.setVisibility(View.INVISIBLE);
			holder.img_circle_red.setVisibility(View.INVISIBLE);
			break;
		case 1:
			holder.img_circle_green.setVisibility(View.VISIBLE);
			holder.img_circle_red.setVisibility(View.INVISIBLE);
			break;
		}
		
		// The close icon appears only on the user's own comments; GONE also frees its space.
		if (app.mDBConnector.Comments.isMycomments(dataComments.id)) {
			holder.img_close.setVisibility(View.VISIBLE);
		}else{
			holder.img_close.setVisibility(View.GONE);
		}
		
		// Listeners are set on every bind so they use this bind's position, not one left over from
		// a recycled row.
		holder.img_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogConfirm(context, context.getString(R.string.message_delete_comment), new CallBackConfirm() {
					@Override
					public void onConfirm(boolean ok) {
						// The comment's token comes from the local store; the request runs in the
						// background while the row fades.
						new sendDeleteCommentsTask(app.mDBConnector.Comments.getMyToken(data.get(position).id)).execute();

	                    Animation slideUp = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
	                    slideUp.setAnimationListener(new Animation.AnimationListener() {
	                        @Override
	                        public void onAnimationStart(Animation animation) {
	                        }

	                        @Override
	                        public void onAnimationEnd(Animation animation) {
	                			// The row leaves the list when the fade ends, before the server
	                			// reply is known.
	                			data.remove(position);
	                			notifyDataSetChanged();
	                		}

	                        @Override
	                        public void onAnimationRepeat(Animation animation) {
	                        }
	                    });
	                    holder.rl_root.startAnimation(slideUp);
						
					}
				});
			}
		});

		
		
		holder.rl_red.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Red tap: already red does nothing; from no vote it adds one red and sends -1;
                // from green it moves the vote and sends -2. Example: 5 green and 2 red with a
                // green vote become 4 and 3.
                switch (app.mDBConnector.Comments.getMyRateStatus(data.get(position).id)) {
    			case -1:
    				return;
    			case 0:
    				data.get(position).negative++;
    				sendReviewsUpdate(data.get(position).id, -1, position);
    				break;
    			case 1:
    				data.get(position).negative++;
    				data.get(position).positive--;
    				sendReviewsUpdate(data.get(position).id, -2, position);
    				break;
    			}

                // Stored before the request finishes, so a second red tap hits the -1 case and
                // returns.
                app.mDBConnector.Comments.setMyRating(data.get(position).id, -1);
    			
			    // Redraws counters and circles at once, without waiting for the server.
			    notifyDataSetChanged();
			}
		});
		
		holder.rl_green.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Green tap mirrors the red one: from red it sends 2 and moves the vote, from no
                // vote it sends 1, and already green does nothing.
                switch (app.mDBConnector.Comments.getMyRateStatus(data.get(position).id)) {
    			case -1:
    				data.get(position).positive++;
    				data.get(position).negative--;
    				sendReviewsUpdate(data.get(position).id, 2, position);
    				break;
    			case 0:
    				data.get(position).positive++;
    				sendReviewsUpdate(data.get(position).id, 1, position);
    				break;
    			case 1:
    				return;
    			}

			    app.mDBConnector.Comments.setMyRating(data.get(position).id, 1);
			    
			    notifyDataSetChanged();
			}
		});
		

	return rowView;
}

	/**
	 * The rating is a change code, ±1 for a new vote and ±2 for a switch; the position is kept so
	 * a failed request can restore that row.
	 */
	protected void sendReviewsUpdate(int id, int rating, int position) {
        new sendReviewsUpdateTask(id, rating, position).execute();
	}

	/**
	 * Scans the file-loaded list from its end and is true on the first matching id.
	 */
	private boolean isMycomments(int id) {
		for (int i = dataMyComments.size() - 1; i >= 0; i--) {
			if (dataMyComments.get(i).id == id) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Cached views of one row, filled once per inflated row and kept in its tag.
	 */
	public class ViewHolder {
		TextView tv_name;
		TextView tv_message;
		TextView tv_date;
		TextView tv_red;
		TextView tv_green;
		ImageView img_smile;
		ImageView img_close;
		ImageView img_circle_red;
		ImageView img_circle_green;
		ImageView img_share;		
		View rl_green;
		View rl_red;
		View line;
		View rl_root;
		LinearLayout ll_item;
	}

	//Обновляем адаптер новыми данными
	public void updateArrayList(ArrayList<DataComments> commentsList) {
		// The given list is used as is; the caller must call notifyDataSetChanged for rows to
		// redraw.
		this.data = commentsList;
    }

	/**
	 * Sends one vote change as a PUT to reviewsUpdate; ALL_OK only when the reply's result is
	 * "ok", otherwise ERROR.
	 */
	private class sendReviewsUpdateTask extends AsyncTask<String, Void, Integer> {
        
		final int ERROR = 10;
        final int ALL_OK = 1;
        int id; 
        int position;
        int rating;
        
        public sendReviewsUpdateTask(int _id, int _rating, int _position) {
            this.id = _id;
            this.rating = _rating;
            this.position = _position;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... urls) {
                try {

                    JSONObject jsonObject = new JSONObject();
                    // Both values go out as strings.
                    jsonObject.put("id", id + "");   
                    jsonObject.put("rating", rating + "");   
                
					String jStr = ApiWork.getUrl2("reviewsUpdate", "PUT", jsonObject.toString());
				
					
	                JSONObject jObj = new JSONObject(jStr);
	                // Any other result, a reply that is not JSON, or a network exception ends in
	                // ERROR.
	                if( jObj.getString("result").equals("ok") )
	                	return ALL_OK;
                 
                } catch (Exception e) {
                    e.printStackTrace();
                }
            return ERROR;
        }

        @Override
        protected void onPostExecute(Integer _errorCode) {
            int errorCode = _errorCode;
            if (errorCode == ALL_OK) {
            }else if (errorCode == ERROR){
                app.makeToast(context.getString(R.string.error_host_problem));
                // The local status goes back to what it was (0, or the old side for a switch), one is
                // taken back from the counter the click raised and a switch returns the other one.
                if (rating < 0) {
				    // Example for -2: the vote returns to 1, red 3 drops to 2 and green 4 goes
				    // back to 5.
				    app.mDBConnector.Comments.setMyRating(id, rating == -2 ? 1 : 0);
                	data.get(position).negative--;
                	if (rating == -2) data.get(position).positive++;
                } else if (rating > 0) {
				    app.mDBConnector.Comments.setMyRating(id, rating == 2 ? -1 : 0);
                	data.get(position).positive--;
                	if (rating == 2) data.get(position).negative++;
                }
                
			    notifyDataSetChanged();
            }
        }
    }
	/**
	 * Sends a comment's token as a PUT to delReviews and clears the local own-comment record when
	 * the reply is "ok".
	 */
	private class sendDeleteCommentsTask extends AsyncTask<String, Void, Integer> {
        
		final int ERROR = 10;
        final int ALL_OK = 1;
        String token; 
        
        public sendDeleteCommentsTask(String _token) {
            this.token = _token;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... urls) {
                try {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("token", token);   
                
					String jStr = ApiWork.getUrl2("delReviews", "PUT", jsonObject.toString());
				
					
	                JSONObject jObj = new JSONObject(jStr);
	                if( jObj.getString("result").equals("ok") )
	                	return ALL_OK;
                 
                } catch (Exception e) {
                    e.printStackTrace();
                }
            return ERROR;
        }

        @Override
        protected void onPostExecute(Integer _errorCode) {
            int errorCode = _errorCode;
            if (errorCode == ALL_OK) {
            	// The local record goes only on success, so after a failure the comment still
            	// counts as the user's own.
            	app.mDBConnector.Comments.deleteMyComments(token); 
            }else if (errorCode == ERROR){
                app.makeToast(context.getString(R.string.error_host_problem));
			    // Redraws the list after the error toast.
			    notifyDataSetChanged();
            }
        }
    }


}
