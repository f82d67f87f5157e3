/* Stand-in for the Volley fork's CustomMultiPartEntity: only its ProgressListener, which MultipartRequest reports to. */
package com.android.volley.Model;

public class CustomMultiPartEntity {

    public interface ProgressListener {
        void transferred(long num);
    }
}
