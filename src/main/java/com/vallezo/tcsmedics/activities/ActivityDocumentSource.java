package com.vallezo.tcsmedics.activities;

/**
 * A document's source page, shown as ActivityInformationWebView shows "url" under "title".
 */
public class ActivityDocumentSource extends ActivityInformationWebView {
}
