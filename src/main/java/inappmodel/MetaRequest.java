package inappmodel;

/** The request for the list of live campaigns. */
public class MetaRequest extends BaseRequest {
    public MetaRequest(BaseRequest base) {
        super(base);
    }
}
