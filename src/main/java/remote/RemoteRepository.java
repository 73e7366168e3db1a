package remote;

import network.NetworkResult;
import network.SyncRequest;
import network.SyncResponse;
import network.UisData;
import network.UisRequest;

/** The device-trigger module's server calls. A failed call gives a result that is not successful. */
public interface RemoteRepository {

    NetworkResult<SyncResponse> requestSync(SyncRequest request);

    NetworkResult<UisData> fetchUisCampaign(UisRequest request);
}
