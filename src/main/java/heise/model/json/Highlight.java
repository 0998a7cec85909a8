package heise.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A highlight of an issue (title and text), parcelled along with its {@link Issue}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Highlight implements Parcelable {
    @JsonProperty("titel")
    private String title;
    @JsonProperty("text")
    private String text;

    public Highlight() {
    }

    protected Highlight(Parcel in) {
        title = in.readString();
        text = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Highlight> CREATOR = new Creator<Highlight>() {
        @Override
        public Highlight createFromParcel(Parcel in) {
            return new Highlight(in);
        }

        @Override
        public Highlight[] newArray(int size) {
            return new Highlight[size];
        }
    };
}
