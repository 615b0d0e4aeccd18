package radios.dialogs.report.stream.requests;

import com.google.gson.reflect.TypeToken;
import com.synolix.radios.fragments.dialogs.ReportStreamFragment;

// the type Ion parses the report API's answer into
public class ResponseObjectToken extends TypeToken<ReportStreamFragment.ResponseObject> {
	public ReportStreamFragment fragment;

	public ResponseObjectToken(ReportStreamFragment fragment) {
		this.fragment = fragment;
	}
}
