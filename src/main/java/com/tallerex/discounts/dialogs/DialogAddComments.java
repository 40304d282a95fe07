/*
 * Builds and shows, in its constructor, a dialog for posting a review of one shop. The dialog has
 * an email field, a message field with a remaining-characters counter, and three mood buttons that
 * set smileType to -1, 0 or 1. OK checks that both fields are filled, then runs
 * sendNewReviewsTask, which sends a PUT with a JSON body to "reviews" through ApiWork.getUrl2 off
 * the UI thread. If the reply has a token and an id, they are stored, onConfirm(true) is called
 * and the dialog closes; any other result shows an error toast and leaves the dialog open.
 */
package com.tallerex.discounts.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.tallerex.discounts.ApiWork;
import com.tallerex.discounts.App;
import com.tallerex.discounts.R;

import org.json.JSONObject;

public class DialogAddComments {
	
	private Dialog dialog;
	private App app;
	private Activity cntx;
	private CallBackConfirm callBack;
	private EditText ed_email;
	private EditText ed_message;
	private TextView tv_count;
	/**
	 * Mood of the review, -1, 0 or 1 as set by the mood buttons; it stays 0 if none is pressed.
	 */
	private int smileType=0;
	private InputMethodManager imm;
	/**
	 * The shop the review is for, sent as shopID in the request body.
	 */
	private int shopID;
	
	
	public DialogAddComments(Activity context, CallBackConfirm callback, int _shopID) {
		app = (App) context.getApplication();
		this.cntx = context;
		this.shopID=_shopID;
		callBack = callback;
	    dialog = new Dialog(context);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;  
	    dialog.setContentView(R.layout.dialog_add_comments);
	    dialog.setCancelable(true);
	    dialog.setCanceledOnTouchOutside(true);
	    
	    imm = (InputMethodManager) cntx.getSystemService(Context.INPUT_METHOD_SERVICE);
	    
	    LinearLayout ll_root=(LinearLayout) dialog.findViewById(R.id.ll_root);
	    // Dialog width and padding scale with the screen through app.koefWidth and app.koefHeight.
	    // bigPadding also separates the button row from the fields above it.
	    ll_root.getLayoutParams().width=app.koefWidth(0.85);
	    int bigPadding = app.koefHeight(0.025);
	    ll_root.setPadding(bigPadding, bigPadding, bigPadding, bigPadding);
	    
	    View ll_control=dialog.findViewById(R.id.ll_control);
	    ll_control.setPadding(0, bigPadding, 0, 0);
	    
	    ed_email=(EditText)dialog.findViewById(R.id.ed_email);
	    ed_message=(EditText)dialog.findViewById(R.id.ed_message);
	    ed_message.addTextChangedListener( new TextWatcher() {
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    } 
		    
		    @Override 
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    } 
		    
		    @Override 
		    public void afterTextChanged(Editable s) {
		    	// Shows how many of 200 characters remain, so 150 typed gives 50. tv_count is
		    	// assigned after this listener is added, which works because the listener fires
		    	// only on later edits.
		    	int count=200-s.length();
		    	tv_count.setText(count+"");
		    } 
	    });
	    
	    tv_count=(TextView)dialog.findViewById(R.id.tv_count);
	    
	    // One listener serves all three mood buttons. It maps the clicked id to smileType, resets
	    // padding and background on all three buttons, then highlights only the clicked one.
	    OnClickListener setSelectedSmile=new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.ll_negativ:smileType=-1;break;
					case R.id.ll_normal:smileType=0;break;
					case R.id.ll_positiv:smileType=1;break;
					default:break;
				}
				int smallPading=app.koefHeight(0.01);
				int otherIds[]={R.id.ll_negativ,R.id.ll_positiv,R.id.ll_normal};
				for (int id : otherIds) {
					View tmp = dialog.findViewById(id);
					tmp.setPadding(smallPading, smallPading, smallPading, smallPading);
					tmp.setBackgroundResource(android.R.color.transparent);
				}
				v.setBackgroundResource(R.drawable.bg_for_selected_smile);
			}
		};
	    
		int otherIds[]={R.id.ll_negativ,R.id.ll_positiv,R.id.ll_normal};
		int smallPading=app.koefHeight(0.01);
		int smileFontSize=app.koefHeight(0.023);
		int smileSize=app.koefHeight(0.09);
		// Sizes each mood button's text and icon and attaches the shared listener. textView1 and
		// imageView1 recur in every button, so they are looked up inside tmp rather than the
		// dialog.
		for (int id : otherIds) {
			View tmp = dialog.findViewById(id);
			tmp.setPadding(smallPading, smallPading, smallPading, smallPading);
			tmp.setOnClickListener(setSelectedSmile);
			TextView tv = (TextView) tmp.findViewById(R.id.textView1);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smileFontSize);
			ImageView img = (ImageView) tmp.findViewById(R.id.imageView1);
			img.getLayoutParams().height=smileSize;
			img.getLayoutParams().width=smileSize;
		}
		
	    // Hides the keyboard on any dismissal, including back press and touch outside, which do
	    // not go through CloseDialog.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface d) {
		    	imm.hideSoftInputFromWindow(ed_email.getWindowToken(), 0);
		    }
	    });
	    
	    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	CloseDialog();
	        }
	    });
	    
	    dialog.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	boolean hasEmptyField=false;
		    	// Both fields are checked so that each empty one shakes. When both are empty,
		    	// focus ends on the email field because its requestFocus runs last.
		    	if(ed_message.getText().toString().isEmpty()) {
		    		YoYo.with(Techniques.Shake).duration(1000).playOn(ed_message);
		    		ed_message.requestFocus();
		    		hasEmptyField=true;
		    	}
		    	if(ed_email.getText().toString().isEmpty()) {
		    		YoYo.with(Techniques.Shake).duration(1000).playOn(ed_email);
		    		ed_email.requestFocus();
		    		hasEmptyField=true;
		    	}
		    	if(hasEmptyField) {
		    		return;
		    	}
		    	// The email text is sent as the nick. Nothing is sent while either field is empty.
		    	new sendNewReviewsTask(ed_message.getText().toString(), ed_email.getText().toString(), smileType).execute();
		    }
	    });
		app.overrideFonts(ll_root);
		
		// Posted so it runs once ll_root is attached, which happens after dialog.show() below.
		ll_root.post(new Runnable() {
		     public void run() {
		    	 TextView tv_caption=(TextView)dialog.findViewById(R.id.tv_caption);
		    	 app.normalizeFontSize(tv_caption, app.koefHeight(0.025));
		     }
		});
		dialog.show();
	}
	
	/**
	 * Hides the keyboard before dismissing; the dismiss listener then runs as well.
	 */
	protected void CloseDialog() {
		imm.hideSoftInputFromWindow(ed_email.getWindowToken(), 0);
		dialog.dismiss();
	}
	
	/**
	 * Runs the network request off the UI thread. The text and type are captured when OK is
	 * pressed, so later edits to the fields do not change what is sent.
	 */
	private class sendNewReviewsTask extends AsyncTask<String, Void, Integer>
	{
		DialogWorking dialogTask;
		/**
		 * ALL_OK is returned only when the reply has both token and id. ERROR covers a missing
		 * key, an unparsable reply or any exception.
		 */
		final int ERROR = 10;
		final int ALL_OK = 1;
		String reviews;
		String nick;
		int type;
		
		public sendNewReviewsTask(String Reviews, String Nick, int Type) {
			reviews=Reviews;
			nick=Nick;
			type=Type;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Created on the UI thread before the request starts, and dismissed in onPostExecute
			// whatever the result.
			dialogTask = new DialogWorking(cntx, "");
		}

		@Override
		protected Integer doInBackground(String... arg0)
		{
			try {
				JSONObject jData= new JSONObject();
				jData.put("shopID", shopID);
				jData.put("reviews", reviews);
				jData.put("nick", nick);
				jData.put("type", type);
		    	String resultRequest=ApiWork.getUrl2("reviews", "PUT", jData.toString());
		    	JSONObject json = new JSONObject(resultRequest);
		    	// The comment's token and id are stored through
		    	// app.mDBConnector.Comments.AddMyComent before success is reported. An exception
		    	// while storing also yields ERROR.
		    	if(json.has("token") && json.has("id")) {
		    		String commentToken=json.getString("token");
		    		int commentID=json.getInt("id");
		    		app.mDBConnector.Comments.AddMyComent(commentToken, commentID);
		    		return ALL_OK;
		    	}
			} 
			catch (Exception e) {
				e.printStackTrace();
				return ERROR;
			}
			return ERROR;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			dialogTask.dismiss();
			// On success the callback, if set, receives true and the dialog closes. onConfirm is
			// never called with false here, so after a failure the dialog stays open and OK can be
			// pressed again.
			switch (result)
			{
			case ALL_OK:
				if (callBack != null) {
					callBack.onConfirm(true);
				}
				CloseDialog();
				break;
			case ERROR:
				// нет соединения с хостом
				app.makeToast(cntx.getString(R.string.error_host_problem));
				break;
			default:
				break;
			}
		}
	}
	
	
}
