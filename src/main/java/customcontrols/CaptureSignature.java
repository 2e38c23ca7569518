/*
 * Activity that lets the user draw a signature on a Signature view, and optionally type a name,
 * then returns the result to the caller through setResult. Intent extras steer it: "Name" shows
 * the name row, "GUID" supplies the identifier, and "PrintName" prefills the name. Sign validates
 * the name, saves the drawing as bytes and returns them with every original extra plus "Bytes",
 * "PrintName" and "GUID". Cancel returns RESULT_CANCELED with status "cancel".
 */
package customcontrols;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import exceptions.ExceptionManager;

import general.ActivityBase;

import java.util.UUID;

import tracking.solutions.framework.R;

@SuppressLint({ "ShowToast", "ClickableViewAccessibility" })
public class CaptureSignature extends ActivityBase
{
    Button btnSign, btnClear, btnCancel;
    LinearLayout mContent;
    Signature mSignature;
    public static String tempDir;
    public int count = 1;
    private Bitmap mBitmap;
    View mView;

    private TableLayout tlName;
    private EditText yourName;
    private String binaryGUID;
    public static final int SIGNATURE_ACTIVITY = 150;

    // Stays false unless the caller passes Name=true, which keeps the name row hidden and skips
    // the name check.
    private boolean showName = false;
    private int bytesEmpty = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // Android requires window features to be requested before any content is set, so this
            // must stay ahead of setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            super.onCreate(savedInstanceState);

            // Touching outside the window does not close it, so the result is normally set through
            // the buttons.
            this.setFinishOnTouchOutside(false);
            setContentView(R.layout.signature);

            mContent = (LinearLayout) findViewById(R.id.linearRoot);
            // The drawing surface is built in code and stretched to fill the root layout rather
            // than declared in the layout file.
            mSignature = new Signature(this, null);
            mSignature.setBackgroundColor(Color.WHITE);
            mContent.addView(mSignature, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            btnClear = (Button) findViewById(R.id.btnClear);
            btnSign = (Button) findViewById(R.id.btnSign);
            btnCancel = (Button) findViewById(R.id.btnCancel);
            mView = mContent;

            tlName = (TableLayout)findViewById(R.id.tlName);
            yourName = (EditText)findViewById(R.id.yourName);

            Bundle bundle = getIntent().getExtras();
            // Without any extras a random GUID is still created, so both branches assign
            // binaryGUID.
            if(bundle != null)
            {
                if (bundle.containsKey("Name"))
                {
                    showName = bundle.getBoolean("Name");
                }
                if (bundle.containsKey("GUID"))
                {
                    binaryGUID = bundle.getString("GUID");
                }
                else
                {
                    binaryGUID = UUID.randomUUID().toString();
                }
                if(bundle.containsKey("PrintName"))
                {
                    yourName.setText(bundle.getString("PrintName"));
                }
            }
            else
            {
                binaryGUID = UUID.randomUUID().toString();
            }

            btnClear.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.v("log_tag", "Panel Cleared");
                    mSignature.clear();
                }
            });

            btnSign.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.v("log_tag", "Panel Saved");
                    // captureSignature returns true on a validation error, so the save only runs
                    // when it returns false.
                    if (!captureSignature())
                    {
                        mView.setDrawingCacheEnabled(true);

                        byte[] arrayBytes = mSignature.save(mView, mBitmap);

                        Bundle b = new Bundle();
                        Bundle bundle = getIntent().getExtras();
                        // The caller's extras are copied first, so the "Bytes", "PrintName" and
                        // "GUID" values put next replace any same-named ones.
                        if (bundle != null)
                        {
                            b.putAll(bundle);
                        }
                        b.putByteArray("Bytes", arrayBytes);
                        // Sent even when the name row is hidden, carrying the prefilled text or an
                        // empty string.
                        b.putString("PrintName", yourName.getText().toString());
                        b.putString("GUID", binaryGUID);
                        Intent intent = new Intent();
                        intent.putExtras(b);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });

            btnCancel.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.v("log_tag", "Panel Canceled");
                    Bundle b = new Bundle();
                    b.putString("status", "cancel");
                    Intent intent = new Intent();
                    intent.putExtras(b);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            });

            // A hidden row still exists; its text is simply not validated or shown.
            if (!showName)
            {
                tlName.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            // A setup failure is reported and swallowed, leaving the activity open with whatever
            // listeners were already attached.
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.w("GetSignature", "onDestory");
        super.onDestroy();
    }

    // Returns true when input is invalid. Example: with showName true and an empty name, the
    // message becomes "Please enter your Name\n", a toast is shown and true is returned. A name of
    // only spaces is not empty and passes.
    private boolean captureSignature()
    {
        boolean error = false;
        String errorMessage = "";

        if (showName && yourName.getText().toString().equalsIgnoreCase(""))
        {
            errorMessage = errorMessage + "Please enter your Name\n";
            error = true;
        }

        if (error)
        {
            // Every collected message is shown in a single error toast.
            ShowToast(errorMessage, ActivityBase.ToastType.Error);
        }
        return error;
    }
}
