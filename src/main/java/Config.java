/**
 * Fixed texts of the game client: chat prefixes, currency names, the suffixes of the server
 * prompts and the formats of the duel results. A format holds "%s" where its argument goes.
 */
public final class Config {
    private Config() {
    }

    /** Start of a system chat line about something the player received. */
    public static final String systemTag = "Bạn nhận được";
    /** Currency added to Player.yen by a picked-up item of category 19. */
    public static final String currencyName = "yên";
    /** Currency of the money that a trade brought in. */
    public static final String moneyLabel = "xu";
    /** Label written before the coin count. */
    public static final String coinLabel = "Coin:";

    /** Start of the chat line about a skill learnt from a book. */
    public static final String msgPrefix = "Bạn đã học được";
    /** Chat line when a buff of type 0 ends. */
    public static final String msgNoAction = "Hiệu ứng đã kết thúc.";
    /** Chat line "msgGoldGained amount msgGoldUnit" when the score grows. */
    public static final String msgGoldGained = "Bạn nhận được";
    public static final String msgGoldUnit = "lượng";
    /** Appended to the name of the party record that moved to the front. */
    public static final String msgRecordSuffix = " đã trở thành nhóm trưởng";
    public static final String msgRecordsCleared = "Nhóm đã giải tán";
    /** Prompt after a login id, for a player request that carries its own text. */
    public static final String labelFormat = "đề nghị: %s";
    public static final String msgNameLabel = "gửi lời mời đến bạn";

    /** Prompt suffixes written after a player's name (or a server text). */
    public static final String joinPrompt = "muốn mời bạn gia nhập gia tộc";
    public static final String invitePrompt = "muốn mời bạn vào nhóm";
    public static final String requestPrompt = "muốn kết bạn với bạn";
    public static final String challengePrompt = "muốn thách đấu với bạn";
    public static final String offerPrompt = "Bạn có đồng ý không?";

    /** Duel results, formatted with the other player's name. */
    public static final String duelWonText = "Bạn đã thắng %s";
    public static final String duelLostText = "Bạn đã thua %s";
    public static final String duelDrawText = "Bạn và %s bất phân thắng bại";
    /** Appended to the name of the player who took up the duel. */
    public static final String duelChallengeText = " đã nhận lời thách đấu";

    /** Upgrade result, followed by the item level: [0] success, [1] failure. */
    public static final String[] levelTexts = {"Nâng cấp thành công, cấp ", "Nâng cấp thất bại, cấp "};

    /** Returns fmt with every "%s" replaced by s. */
    public static String format(String fmt, String s) {
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int at;
        while ((at = fmt.indexOf("%s", from)) >= 0) {
            sb.append(fmt.substring(from, at)).append(s);
            from = at + 2;
        }
        return sb.append(fmt.substring(from)).toString();
    }

    public static String formatText(String fmt, String s) {
        return format(fmt, s);
    }
}
