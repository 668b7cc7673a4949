/*
 * Single-method callback; implementers supply the work run whenever onRefresh is invoked.
 */
package sk.gov.renrilio.fragments;

public interface OnRequiredRefresh {
    void onRefresh();
}
