/*
 * Ion completion handler for a stream report. Whether the request failed or succeeded, it clears
 * the fragment's pendingRequest; neither the exception nor the response is read.
 */
package radios.dialogs.report.stream.requests;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.synolix.radios.fragments.dialogs.ReportStreamFragment;

// the report is done: a new one may be sent
public class ReportCallback implements FutureCallback<Response<ReportStreamFragment.ResponseObject>> {
	public ReportStreamFragment fragment;

	public ReportCallback(ReportStreamFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCompleted(Exception e, Response<ReportStreamFragment.ResponseObject> result) {
		fragment.pendingRequest = null;
	}
}
