package au.com.dallazo.net.media.admin;

import au.com.dallazo.net.media.MediaApi;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;

import java.util.List;

/**
 * Page of user transaction records.
 */
public class TransactionRecordsResponse {

    /**
     * The offset the server reports is the base for the next page's offset.
     */
    @SerializedName(value = "count")
    private int mCount;
    @SerializedName(value = "offset")
    private int mOffset;
    @SerializedName(value = "data")
    private List<TransactionRecord> mTransactionRecords;

    public int getCount() {
        return mCount;
    }

    public int getOffset() {
        return mOffset;
    }

    public List<TransactionRecord> getTransactionRecords() {
        return mTransactionRecords;
    }

    @Override
    public String toString() {
        return "TransactionRecordsResponse{" +
                "mCount=" + mCount +
                ", mOffset=" + mOffset +
                '}';
    }

    /**
     * Get transactions page and the next pages recursively until a page has fewer records than the page size.
     *
     * @param mediaUserId users media user ID
     * @param pageSize records per page
     * @param offset search start offset
     * @return Observable providing {@link TransactionRecordsResponse}
     */
    public static Observable<TransactionRecordsResponse> getTransactionRecordsPageAndNext(
            MediaApi api, String mediaUserId, int pageSize, int offset) {
        // Requests the next page at the returned offset plus pageSize, e.g. 0, 20, 40. It stops at
        // the first page shorter than pageSize, so a full last page costs one more request.
        // pageSize must be positive, because with 0 a page is never short and paging never stops.
        return api.getUserTransactions(mediaUserId, pageSize, offset)
                .concatMap(users -> {
                    int usersInPage = users.getTransactionRecords().size();
                    if (usersInPage < pageSize) {
                        return Observable.just(users);
                    } else {
                        return Observable.just(users)
                                .concatWith(getTransactionRecordsPageAndNext(api, mediaUserId, pageSize, users.getOffset() + pageSize));
                    }
                });
    }

    /**
     * Emits the records of all pages one by one, in page order.
     */
    public static Observable<TransactionRecord> getTransactionsPageAndNext(
            MediaApi api, String userId, int pageSize, int offset) {
        return getTransactionRecordsPageAndNext(api, userId, pageSize, offset)
                .concatMap(response -> Observable.just(response.getTransactionRecords()))
                .flatMap(Observable::fromIterable)
                ;
    }

}
