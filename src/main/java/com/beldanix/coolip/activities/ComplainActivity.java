/*
 * Shows the complaint request web page in a WebView under a toolbar with an up arrow, adding the
 * launching intent's optional myip_id as a query parameter. A loading overlay appears when each
 * page starts and hides when it finishes. Every link opens inside the same WebView. File uploads
 * from the page go through a ChannelTalkAttachmentModule, which is fed from onActivityResult.
 * JavaScript and pinch zoom are on, the zoom buttons are hidden, and text scale is fixed at 100
 * percent.
 */
package com.beldanix.coolip.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beldanix.coolip.R;

public class ComplainActivity extends AppCompatActivity {

    WebView wView;
    LinearLayout loading_layout;

    /**
     * Stays empty when the intent carries no myip_id, and the page URL then has no query string.
     */
    private String myip_id = "";
    /**
     * Lives as long as the activity, so the callback stored in onShowFileChooser is still held
     * when onActivityResult arrives.
     */
    private final ChannelTalkAttachmentModule attachmentModule = new ChannelTalkAttachmentModule();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complain);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        wView = findViewById(R.id.wView);
        loading_layout = findViewById(R.id.loading_container);

        Intent intent = getIntent();
        if (intent.hasExtra("myip_id"))
            myip_id = intent.getStringExtra("myip_id");

        wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loading_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loading_layout.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every navigation inside this
                // WebView instead of passing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        wView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells WebView the callback has been taken over; it is answered
                // later, in handleResult.
                startActivityForResult(attachmentModule.getIntentChooser(filePathCallback, fileChooserParams.getAcceptTypes()),
                        ChannelTalkAttachmentModule.WEB_VIEW_FILE_UPLOAD_REQUEST_CODE);
                return true;
            }
        });

        wView.getSettings().setBuiltInZoomControls(true);
        wView.getSettings().setDisplayZoomControls(false);
        wView.getSettings().setTextZoom(100);

        wView.getSettings().setJavaScriptEnabled(true);

        String webview_url = "";

        if (myip_id.isEmpty()) {
            webview_url = "https://www.company.example/cs_webview/complain_request.php";
        } else {
            webview_url = "https://www.company.example/cs_webview/complain_request.php?myip_id=" + myip_id;
        }
        // For example, a myip_id of "abc" loads the request page with "?myip_id=abc" appended,
        // inserted exactly as received.
        wView.loadUrl(webview_url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code; handleResult checks the code itself
        // and clears any pending callback even for unrelated results.
        attachmentModule.handleResult(requestCode, resultCode, data, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
