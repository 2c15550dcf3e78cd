/*
 * Collects a finger-drawn signature for a record and uploads it. onCreate fills the header and the
 * patient name from the FIRST_NAME and LAST_NAME extras and adds a SignaturePad to the
 * signature_pad frame. Clear empties the pad, and Save refuses an empty pad with a toast.
 * Otherwise Save builds {"Obj": {StudyID, FILE, Token}} and runs a BackgroundTask flagged
 * "Signature". onTaskCompleted turns the reply into RESULT_OK data and finishes; the pad's path is
 * the state shared by drawing, clearing and saving.
 */
package com.cyroria;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyroria.AsyncTasks.BackgroundTask;
import com.cyroria.AsyncTasks.OnTaskCompleted;
import com.cyroria.common.ApiCalls;
import com.cyroria.common.AppConstants;
import com.cyroria.common.CommonFont;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The patient signs the AOB with a finger. Save posts the signature as a Base64 PNG, then returns
 * the reply's Message with the TO and ID extras to ADS_DetailActivity, which reloads.
 */
public class ADS_Digital_SignatureActivity extends ParentActivity implements OnTaskCompleted {

	/**
	 * This activity serves as the context for the pad, the fonts, the toast and the
	 * BackgroundTask.
	 */
	Context context = this;
	SignaturePad pad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads__digital_signature);
		// INVISIBLE hides the menu button but keeps its space, so the header layout does not
		// shift.
		findViewById(R.id.menuViewButton).setVisibility(View.INVISIBLE);

		TextView headerText = (TextView) findViewById(R.id.tv_header);
		headerText.setText(getResources().getString(R.string.title_activity_ads__digital_signature));
		TextView patientName = (TextView) findViewById(R.id.patient_name);
		patientName.setText(getIntent().getStringExtra(AppConstants.FIRST_NAME) + " "
				+ getIntent().getStringExtra(AppConstants.LAST_NAME));

		// FrameLayout gives a child added without layout params MATCH_PARENT in both directions,
		// so the pad fills the frame.
		pad = new SignaturePad(context);
		((FrameLayout) findViewById(R.id.signature_pad)).addView(pad);
		CommonFont.setfont(context, findViewById(R.id.container));

		findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting the path makes the next Save see an empty pad again.
				pad.clear();
			}
		});
		findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pad.path.isEmpty()) {
					ApiCalls.setToast(context, getResources().getString(R.string.sign_required));
					return;
				}
				// R&E records ("3") have their own token.
				String token = "3".equals(getIntent().getStringExtra(AppConstants.TO))
						? AppConstants.REAOBSIGNATURE : AppConstants.AOBSIGNATURE;
				JSONObject jsonObject = new JSONObject();
				JSONObject jsonObject_request = new JSONObject();
				try {
					// The StudyID sent to the server comes from the URL extra.
					jsonObject.put("StudyID", getIntent().getStringExtra(AppConstants.URL));
					// The signature is rendered from the pad's path at the moment Save is pressed.
					jsonObject.put(AppConstants.FILE, pad.toBase64Png());
					jsonObject.put("Token", token);
					jsonObject_request.put("Obj", jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				BackgroundTask bg = new BackgroundTask(context, "Signature");
				bg.execute("", jsonObject_request.toString());
			}
		});
	}

	@Override
	public void onTaskCompleted(String values, String flag) {
		// message stays "" when the reply is not JSON or has no Message, and the caller still
		// receives RESULT_OK with an empty status.
		String message = "";
		try {
			message = new JSONObject(values).getString("Message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent data = new Intent();
		data.putExtra("status", message);
		// TO and ID are copied unchanged from this activity's own launch intent back to the
		// caller.
		data.putExtra(AppConstants.TO, getIntent().getStringExtra(AppConstants.TO));
		data.putExtra(AppConstants.ID, getIntent().getStringExtra(AppConstants.ID));
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Draws the finger's strokes in black on white.
	 */
	static class SignaturePad extends View {
		/**
		 * Holds every stroke since the last clear. onDraw, toBase64Png and the Save check all read
		 * it.
		 */
		Path path = new Path();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		SignaturePad(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Each ACTION_DOWN starts a new stroke with moveTo, and every other action extends it
			// with lineTo. For example, a down at (10,10) and a move to (20,15) draw one segment
			// between those points.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				path.moveTo(event.getX(), event.getY());
			} else {
				path.lineTo(event.getX(), event.getY());
			}
			invalidate();
			// Returning true claims the gesture; without it, the view would get no MOVE events
			// after the DOWN.
			return true;
		}

		void clear() {
			path.reset();
			invalidate();
		}

		String toBase64Png() {
			// The bitmap takes the view's current laid-out size, so the upload matches what the
			// user sees on screen.
			Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The view's background colour is not part of this bitmap, so it is filled white here;
			// otherwise the strokes would sit on transparent pixels.
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			// NO_WRAP keeps the Base64 text on one line with no newlines inside the JSON value.
			return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
		}
	}
}
