/**
 * Holds display fields for one record, strings starting empty and numbers at zero, and builds log
 * from newline-separated events. parseEvents clears log, trims each line and skips blank ones,
 * then splits it on commas: field 0 is leading text and field 1 the event type. Types 0 to 5
 * append a fixed sentence for that type, field 2 formatted by ByteReader.formatAmount and field 3
 * after a fixed connector; other types keep field 0 alone. Each result joins log with a trailing
 * newline. A line with too few fields for its type or a non-numeric type is dropped.
 */
public final class NewsFeed {

    public String title;
    public int tier;
    public int gold;
    public int level;
    public int exp;
    public int rank;
    public int points;
    public int wins;
    public String header;
    public String footer;
    public String log;
    public String summary;
    public int total;

    public NewsFeed() {
        title = "";
        header = "";
        footer = "";
        log = "";
        summary = "";
    }


    public final void parseEvents(String string) {
    String[] rawEvents = ByteReader.split(string, "\n");
    log = "";
   
    try {
        for (int i = 0; i < rawEvents.length; i++) {
            String eventText = rawEvents[i].trim();
            if (eventText.equals("")) {
                continue;
            }
			try {
				String parts[] = ByteReader.split(eventText, ",");
				eventText = parts[0];
				int eventType = Integer.parseInt(parts[1]);
				switch (eventType) {
					case 0:
						eventText = new StringBuffer(eventText).append("Thành lập gia tộc, ngân sách nhận ").append(ByteReader.formatAmount(parts[2])).append(" xu lúc ").append(parts[3]).toString();
						break;
					case 1:
						eventText = new StringBuffer(eventText).append(" bị trục xuất, ngân sách trừ ").append(ByteReader.formatAmount(parts[2])).append(" xu lúc ").append(parts[3]).toString();
						break;
					case 2:
						eventText = new StringBuffer(eventText).append(" đóng góp quỹ gia tộc, ngân sách tăng ").append(ByteReader.formatAmount(parts[2])).append(" xu lúc ").append(parts[3]).toString();
						break;
					case 3:
						eventText = new StringBuffer(eventText).append(" rút quỹ gia tộc, ngân sách giảm ").append(ByteReader.formatAmount(parts[2])).append(" xu lúc ").append(parts[3]).toString();
						break;
					case 4:
						eventText = new StringBuffer(eventText).append("Thu phí duy trì gia tộc, ngân sách giảm ").append(ByteReader.formatAmount(parts[2])).append(" xu lúc ").append(parts[3]).toString();
						break;
					case 5:
						eventText = new StringBuffer(eventText).append(" nâng cấp gia tộc, ngân sách giảm ").append(ByteReader.formatAmount(parts[2])).append(" xu lúc ").append(parts[3]).toString();
						break;
				}
				log = new StringBuffer(log).append(eventText).append("\n").toString();
			} catch (Exception e) {

			}
		}
	} catch (Exception e) {

	}		
}

}
