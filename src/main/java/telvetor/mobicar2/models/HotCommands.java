package telvetor.mobicar2.models;

/**
 * A car's default hot command and the names of its three user commands, as kept in the vehicle
 * table. The dashboard reads it as getHotCommand/getUserNName, the settings as
 * getDefaultHotCommand/getUserCommandN.
 */
public class HotCommands {
    private final int defaultHotCommand;
    private final String userCommand1;
    private final String userCommand2;
    private final String userCommand3;

    public HotCommands(int defaultHotCommand, String userCommand1, String userCommand2, String userCommand3) {
        this.defaultHotCommand = defaultHotCommand;
        this.userCommand1 = userCommand1;
        this.userCommand2 = userCommand2;
        this.userCommand3 = userCommand3;
    }

    public int getDefaultHotCommand() {
        return defaultHotCommand;
    }

    public String getUserCommand1() {
        return userCommand1;
    }

    public String getUserCommand2() {
        return userCommand2;
    }

    public String getUserCommand3() {
        return userCommand3;
    }

    public int getHotCommand() { return getDefaultHotCommand(); }

    public String getUser1Name() { return getUserCommand1(); }

    public String getUser2Name() { return getUserCommand2(); }

    public String getUser3Name() { return getUserCommand3(); }
}
