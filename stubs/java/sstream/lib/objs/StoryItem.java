/*
 * Stand-in for the SStream content SDK's sstream.lib.objs.StoryItem (the magazine app's story
 * library; not available). The constructor follows the app's StreamReceiver.
 */
package sstream.lib.objs;

public class StoryItem {

	public enum StoryType {
		ARTICLE
	}

	private final String id;
	private final String streamId;
	private final String packageName;
	private final String title;
	private final String body;
	private final StoryType type;
	private final Author author;
	private final Image image;
	private final long timeStamp;
	private final int more;
	private final String source;

	public StoryItem(String id, String streamId, String packageName, String title, String body, StoryType type,
			Author author, Image image, long timeStamp, int more, String source) {
		this.id = id;
		this.streamId = streamId;
		this.packageName = packageName;
		this.title = title;
		this.body = body;
		this.type = type;
		this.author = author;
		this.image = image;
		this.timeStamp = timeStamp;
		this.more = more;
		this.source = source;
	}

	public String getId() { return id; }
	public String getStreamId() { return streamId; }
	public String getPackageName() { return packageName; }
	public String getTitle() { return title; }
	public String getBody() { return body; }
	public StoryType getType() { return type; }
	public Author getAuthor() { return author; }
	public Image getImage() { return image; }
	public long getTimeStamp() { return timeStamp; }
	public int getMore() { return more; }
	public String getSource() { return source; }
}
