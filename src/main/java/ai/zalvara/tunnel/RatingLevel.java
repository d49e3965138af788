package ai.zalvara.tunnel;

/** A vote on the rating card; value is the stars sent with it (POST /v1/rating, 1 to 5). */
public enum RatingLevel {
    GOOD(5),
    FINE(3),
    BAD(1);

    public final int value;

    RatingLevel(int value) {
        this.value = value;
    }
}
