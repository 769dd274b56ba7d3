/*
 * Builds a billing error whose message ends with the response code translated to text. Known Play
 * Billing codes get a phrase, code 0 gets nothing and any other code is printed as a number.
 */
package au.com.dallazo.media.billing;

/**
 * BillingPresenter reads mCode directly to tell a user cancellation (code 1) from other failures.
 */
public class BillingException extends RuntimeException {
    final int mCode;

    public BillingException(int response, String message) {
        super(message);

        mCode = response;
    }

    @Override
    public String getMessage() {
        // Worked example: new BillingException(7, "Purchase failed").getMessage() gives "Purchase
        // failed (Item is already owned)". Code 0 gives "Purchase failed ()". An unlisted code
        // such as 12 gives "Purchase failed (12)".
        StringBuilder sb = new StringBuilder(super.getMessage());
        sb.append(" (");

        switch (mCode) {
            case 0:
                break;
            case 1:
                sb.append("Cancelled by user");
                break;
            case 7:
                sb.append("Item is already owned");
                break;
            case 8:
                sb.append("Failure to consume since item is not owned");
                break;
            case -2:
                sb.append("Feature not supported");
                break;
            case 5:
                sb.append("Invalid arguments provided to the API");
                break;
            case 6:
                sb.append("Fatal error during the API action");
                break;
            case 4:
                sb.append("Requested product is not available for purchase");
                break;
            case -1:
                sb.append("Play Store service is not connected now");
                break;
            case 2:
                sb.append("Billing service unavailable - cannot connect");
                break;
            case 3:
                sb.append("Billing API version is not supported for the type requested");
                break;
            default:
                sb.append(mCode);
                break;
        }

        sb.append(")");
        return sb.toString();
    }
}
