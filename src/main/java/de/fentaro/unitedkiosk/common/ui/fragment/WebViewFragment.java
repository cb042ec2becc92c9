/*
 * Shows a web page in a WebView, with the URL and screen title passed through fragment arguments
 * by newInstance. onCreateView loads the URL with JavaScript enabled and a progress bar that hides
 * when a page finishes. Links with the mailto scheme are not loaded; sendMailto parses them into
 * an ACTION_SEND email intent. getTitle returns the stored title, or an empty string.
 */
package de.fentaro.unitedkiosk.common.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.ui.TitledFragment;

public class WebViewFragment extends TitledFragment {

    /**
     * The "url" and "title" keys must match the ones read in onCreateView and getTitle.
     */
    public static WebViewFragment newInstance(final String url, final String title) {

        WebViewFragment fragment = new WebViewFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, null);

        Bundle arguments = getArguments();
        if(arguments != null) {
            final String url = arguments.getString("url");

            // With no URL nothing is loaded, no client is set and the progress bar keeps its
            // layout default.
            if(url != null) {

                final ProgressBar progressBar = view.findViewById(R.id.progressBar);

                final WebView webView = view.findViewById(R.id.webView);

                // Shown before loading; onPageFinished hides it, and it is never shown again for
                // later navigations inside the page.
                progressBar.setVisibility(View.VISIBLE);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view, final String url) {
                        super.onPageFinished(view, url);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        // Returning true stops the WebView from trying to load the mailto link
                        // itself; any other URL goes to the default handling.
                        if(url.startsWith("mailto:")) {
                            sendMailto(url);
                            return true;
                        } else {
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    }
                });

                // Clears the cache, including disk files, before every load, so each opening of
                // the fragment fetches the page again.
                webView.clearCache(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(url);
            }
        }

        return view;
    }

    private void sendMailto(final String mailto) {
        try {
            List<String> receivers = new ArrayList<>();
            List<String> cc = new ArrayList<>();
            List<String> bcc = new ArrayList<>();
            String subject = null;
            String body = null;

            // "mailto:" holds no regex metacharacters, so replaceFirst removes it literally, at
            // its first occurrence.
            String withoutScheme = mailto.replaceFirst("mailto:", "");

            // Splits on both "?" and "&", so the receiver list ends at the first of either
            // character.
            String[] parts = withoutScheme.split("[?&]");
            // Only with a "?" or "&" are the later parts read as key=value pairs; the first part
            // is never parsed for parameters.
            if (parts.length >= 2) {
                // Receiver addresses are split on commas but, unlike parameter values, not
                // URL-decoded.
                receivers.addAll(Arrays.asList(parts[0].split(",")));

                for (int i = 1; i < parts.length; i++) {
                    // Pairs whose value holds "=" or is empty do not split into exactly two pieces
                    // and are skipped; keys other than the four below are ignored.
                    String[] keyValue = parts[i].split("=");

                    if (keyValue.length == 2) {
                        String key = keyValue[0];
                        String value = URLDecoder.decode(keyValue[1], "UTF-8");

                        if (key.equals("cc")) {
                            cc.addAll(Arrays.asList(value.split(",")));
                        } else if (key.equals("bcc")) {
                            bcc.addAll(Arrays.asList(value.split(",")));
                        } else if (key.equals("subject")) {
                            subject = value;
                        } else if (key.equals("body")) {
                            body = value;
                        }
                    }
                }
            } else {
                // no parameters, just add to receivers
                receivers.addAll(Arrays.asList(withoutScheme.split(",")));
            }

            Intent it = new Intent(Intent.ACTION_SEND);
            // The rfc822 type narrows the chooser to apps that handle email messages.
            it.setType("message/rfc822");
            it.putExtra(Intent.EXTRA_EMAIL, receivers.toArray(new String[0]));
            if (cc.size() > 0) {
                it.putExtra(Intent.EXTRA_CC, cc.toArray(new String[0]));
            }
            if (bcc.size() > 0) {
                it.putExtra(Intent.EXTRA_BCC, bcc.toArray(new String[0]));
            }
            if (subject != null) {
                it.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (body != null) {
                it.putExtra(Intent.EXTRA_TEXT, body);
            }

            // Starts only while the fragment is attached, since startActivity needs a host
            // activity.
            if (getActivity() != null) {
                startActivity(it);
            }

        } catch (UnsupportedEncodingException e) {
            // If decoding fails, no intent is sent.
            e.printStackTrace();
        }
    }

    @Override
    public String getTitle() {
        // Empty string when there are no arguments or no title in them.
        if(getArguments() != null && getArguments().getString("title") != null) {
            return getArguments().getString("title");
        } else {
            return "";
        }
    }
}
