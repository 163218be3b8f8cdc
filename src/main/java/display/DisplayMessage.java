package display;

/**
 * One message for the display service. Only the content string is handed to the service.
 */
public class DisplayMessage {
    private int type;
    private int priority;
    private int channel;
    private int style;
    private String content;
    private String title;

    public void setType(int type) {
        this.type = type;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }
}
