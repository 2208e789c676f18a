/*
 * Runs a carousel of advertisement pages, one Menu per link, and reports when the user leaves it.
 * initMenus builds the pages from parallel title, icon, text and picture arrays and from a link
 * list read as a "!.!"-separated string. The game calls update each frame, paint to draw, and
 * onKeyEvent and onPointerEvent for input, and all of them share static state. The input handlers
 * only move cursor; update then opens the page that cursor names. update returns 0 while running,
 * 1 after a link was opened and 2 when the user dismissed the carousel, and on 1 or 2 it tears the
 * pages down, so initMenus must run again before reuse.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdMenu implements Runnable {

    /**
     * Page opened by the last update. It is null before the first update and after teardown, and
     * that makes the next update open a page.
     */
    private static Menu currentMenu;
    /**
     * One page per kept link, indexed like urls.
     */
    private static Menu[] menus;
    /**
     * URL taken by the last confirmed selection; run() opens this same value.
     */
    private static String linkUrl;
    /**
     * Value of cursor when currentMenu was opened: 0 or more is a page index, -1 the back page and
     * -2 the no-link page. paint and the input handlers go by this value, not by cursor.
     */
    private static int selected; 
    /**
     * Page requested by input, using the same codes as selected. update compares it with the open
     * page and switches on its next call.
     */
    private static int cursor;  
    /**
     * Page index to return to when the no-link page is confirmed.
     */
    private static int savedIndex;
    /**
     * Milliseconds summed from update's deltaTime; it only drives the arrow animation.
     */
    public static int tickCounter;
    /**
     * Kept links, compacted so that urls[i] belongs to menus[i]. The literal "nolink" marks a page
     * with no target.
     */
    private static String[] urls;
    private static Menu backMenu;
    private static Menu noLinkMenu;
    private static Image arrowLeft;
    private static Image arrowRight;
    /**
     * Code that a page selection must carry in selection[1] to confirm its link; any other code on
     * a link page dismisses the carousel.
     */
    private static int expectedCode;
    /**
     * Number of non-null links, which is the number of pages. Arrows are loaded and shown only
     * when it exceeds 1.
     */
    private static int menuCount;

    /**
     * Advances the carousel by one frame. When cursor has changed, this call only opens the new
     * page, and input reaches that page from the next call. Otherwise the open page is updated,
     * and a selection acts by page: on the no-link page it returns to savedIndex, on the back page
     * it ends with 2, and on a link page with expectedCode it opens the link (1) or, if
     * GameMidlet.openUrl reports failure, requests the back page. Any other code ends with 2.
     */
    public static int update(int deltaTime) {
        // Flags the frame so that GameMidlet's loop leaves the next frame time out of GameScreen's
        // cache.
        GameMidlet.skipNextCheck();

        int result = 0;
        tickCounter += deltaTime;

        // There are no pages, for example when the link string was missing or every entry was
        // "none", so the carousel ends at once.
        if (urls.length == 0) {
            return 2;
        }

        Menu menuToShow = null;

        if (cursor >= 0) {
            menuToShow = menus[cursor];
        } else if (cursor == -1) {
            menuToShow = backMenu;
        } else if (cursor == -2) {
            menuToShow = noLinkMenu;
        }

        // Opening is kept apart from updating, so a page never gets an update in the frame it was
        // opened.
        if (currentMenu == null || currentMenu != menuToShow) {
            selected = cursor;
            currentMenu = menuToShow;
            currentMenu.open();
        } else {
            int[] selection;
            if ((selection = currentMenu.update(deltaTime)) != null) {
                if (selected < 0) {
                    if (selected == -2) {
                        cursor = savedIndex;
                    } else {
                        result = 2;
                    }
                } else if (selection[1] == expectedCode) {
                    linkUrl = urls[selected];
                    // A "nolink" page shows the notice page and remembers which page to come back
                    // to.
                    if (linkUrl.equals("nolink")) {
                        savedIndex = selected;
                        cursor = -2;
                    } else {
                        boolean opened;
                        if (opened = GameMidlet.openUrl(linkUrl)) {
                            result = 1;
                        } else {
                            // cursor -1 shows the back page on the next update, and confirming
                            // that page then returns 2.
                            cursor = -1;
                        }
                    }
                } else {
                    result = 2;
                }
            }
        }

        // Teardown on exit: pages and arrow images are released, GameScreen's commands are cleared
        // and cursor goes back to the first page. urls, tickCounter and savedIndex keep their
        // values.
        if (result != 0) {
            selected = 0;
            cursor = 0;
            GameScreen.clearCommands();
            currentMenu = null;
            menus = null;
            backMenu = null;
            noLinkMenu = null;
            arrowLeft = null;
            arrowRight = null;
        }

        return result;
    }

    /**
     * Draws the page last opened by update, going by selected. Link pages are shifted right by the
     * right arrow's width plus 5 to leave room for the left arrow. With more than one page, both
     * arrows are drawn at the vertical centre of the game area and pulled outward by blink pixels.
     */
    public static void paint(Graphics g) {
        if (selected < 0) {
            if (selected == -1) {
                backMenu.paint(g, 0, 0);
            }
            if (selected == -2) {
                noLinkMenu.paint(g, 0, 0);
            }
        } else if (currentMenu != null) {
            int offset = 0;
            if (menuCount > 1) {
                offset = arrowRight.getWidth() + 5;
            }
            currentMenu.paint(g, offset, 0);

            if (selected > -1 && menuCount > 1) {
                // blink steps through 0 to 4, one step every 120 ms, then wraps. For example,
                // tickCounter 530 gives 530 / 120 = 4 and 4 % 5 = 4, so the left arrow sits at x 1
                // and the right arrow's right edge at screen width minus 1.
                int blink = tickCounter / 120 % 5;
                g.drawImage(arrowLeft, 5 - blink, GameScreen.getGameAreaHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                g.drawImage(arrowRight, GameScreen.getScreenWidth() - 5 + blink, GameScreen.getGameAreaHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
            }
        }
    }

    /**
     * Only presses (action 0) are translated. On a link page, translated code 52 steps cursor back
     * and 54 steps it forward, wrapping at both ends; with 3 pages, 0 steps back to 2. The raw key
     * still goes to the open page, and the new page opens on the next update.
     */
    public static void onKeyEvent(int keyCode, int action) {
        if (currentMenu != null) {
            if (menus != null) {
                int translated = 0;
                if (action == 0) {
                    translated = GameScreen.mapKeyCode(keyCode);
                }

                if (selected >= 0) {
                    if (translated == 52) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = menus.length - 1;
                        }
                    } else if (translated == 54) {
                        cursor++;
                        if (cursor > menus.length - 1) {
                            cursor = 0;
                        }
                    }
                }
            }
            currentMenu.handleKey(keyCode, action);
        }
    }

    /**
     * A press near either screen edge, inside a band of arrow height around the game area's
     * vertical centre, steps cursor as the keys do and is not passed to the page; every other
     * event goes to the open page. Example: a game area 200 high and an arrow 20 high accept 90 <
     * y <= 110, and on the left any x up to the arrow's width plus 5.
     */
    public static void onPointerEvent(int x, int y, int action) {
        if (currentMenu != null) {
            if (action == 0 && selected != -1 && urls.length > 1 && y <= GameScreen.getGameAreaHeight() / 2 + arrowLeft.getHeight() / 2
                    && y > GameScreen.getGameAreaHeight() / 2 - arrowLeft.getHeight() / 2) {
                if (x <= arrowLeft.getWidth() + 5) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = menus.length - 1;
                    }
                    return;
                }

                if (x >= GameScreen.getScreenWidth() - arrowRight.getWidth() - 5) {
                    cursor++;
                    if (cursor > menus.length - 1) {
                        cursor = 0;
                    }
                    return;
                }
            }

            currentMenu.handlePointer(x, y, action);
        }
    }

    /**
     * Opens linkUrl when run as a Runnable; if opening fails, the back page is requested.
     */
    public final void run() {
        boolean opened;
        if (!(opened = GameMidlet.openUrl(linkUrl))) {
            cursor = -1;
        }
    }

    // Splits the "!.!"-separated link list and appends missing query parameters
    private static String[] parseLinks() {
        int i;
        String links;
        // A missing link string yields one null entry, which buildMenus drops, leaving no pages.
        if ((links = GameScreen.getString(5)) == null) {
            return new String[]{null};
        }

        // Counts segments: one per separator found plus one before the first, but a separator at
        // the very end adds none. "a!.!b" gives 2, "a!.!" gives 1 and an empty string gives 0.
        i = 0;
        int idx = 0;
        while (idx < links.length()) {
            i++;
            if ((idx = links.indexOf("!.!", idx)) == -1) {
                break;
            }
            idx += "!.!".length();
        }

        String[] result = new String[i];
        int start = 0;
        // Language value appended as lng to every link that lacks one.
        String lang = GameScreen.loadString(171);

        for (int j = 0; j < i; j++) {
            int end;
            if ((end = links.indexOf("!.!", start)) == -1) {
                end = links.length();
            }

            // An empty segment, such as one before a leading separator or between two adjacent
            // ones, becomes a "nolink" page.
            if (start < end) {
                String url = links.substring(start, end);
                // "none" becomes null, so buildMenus skips that position together with its title,
                // icon, text and picture.
                if ("none".equals(url)) {
                    result[j] = null;
                } else if ("nolink".equals(url)) {
                    result[j] = "nolink";
                } else {
                    // Each missing parameter is appended with "&". The lng test matches the bare
                    // text "lng", without "=".
                    if (url.indexOf("aid=") == -1) {
                        url = url + "&aid=1028";
                    }
                    if (url.indexOf("clk=") == -1) {
                        url = url + "&clk=0";
                    }
                    if (url.indexOf("car=") == -1) {
                        url = url + "&car=" + GameScreen.getString(2);
                    }
                    if (url.indexOf("lng") == -1) {
                        url = url + "&lng=" + lang;
                    }
                    result[j] = url;
                }
            } else {
                result[j] = "nolink";
            }

            // Skips past the separator. After the last segment start lies beyond the string, but
            // the loop has already ended by then.
            start = end + "!.!".length();
        }

        return result;
    }

    /**
     * Entry point. It registers command 34 with GameScreen, then builds pages with 34 as the
     * confirming selection code and 5 as the second setCursor value. The four arrays follow link
     * positions before "none" entries are removed, and each array may be null or hold nulls.
     */
    public static void initMenus(String[] titles, Image[] titleIcons, String[] texts, Image[] pictures) {
        GameScreen.addCommand(34, 177, 0);
        buildMenus(titles, titleIcons, texts, pictures, parseLinks(), 34, 5);
    }

    private static void buildMenus(String[] titles, Image[] titleIcons, String[] texts, Image[] pictures, String[] links, int selectEvent, int menuId) {
        AdMenu.urls = links;
        // Non-null links are counted first, because both the arrow decision and the array sizes
        // depend on the count.
        menuCount = 0;
        for (int i1 = 0; i1 < links.length; i1++) {
            if (links[i1] != null) {
                menuCount++;
            }
        }
        expectedCode = selectEvent;
        int arrowSpace = 0;

        // Arrow images are needed only to switch pages. arrowSpace narrows every link page by both
        // arrow widths plus a 5 px margin for each.
        if (menuCount > 1) {
            arrowLeft = GameScreen.loadImage(65540);
            arrowRight = GameScreen.loadImage(65541);
            arrowSpace = arrowLeft.getWidth() + arrowRight.getWidth() + 10;
        }

        AdMenu.urls = new String[menuCount];
        menus = new Menu[menuCount];
        int slot = 0;

        // j walks the raw link positions that the input arrays follow, while slot fills the
        // compacted urls and menus.
        for (int j = 0; j < links.length; j++) {
            if (links[j] != null) {
                AdMenu.urls[slot] = links[j];
                boolean hasSecondCmd = false;
                Image icon = null;
                if (titleIcons != null && titleIcons[j] != null) {
                    icon = titleIcons[j];
                }
                String title = null;
                if (titles != null && titles[j] != null) {
                    title = titles[j];
                }
                Image picture = null;
                if (pictures != null && pictures[j] != null) {
                    // A picture gets its own entry above the text and sets the layout's third
                    // value to 1.
                    picture = pictures[j];
                    hasSecondCmd = true;
                }
                String text = null;
                if (texts != null && texts[j] != null) {
                    // Each text has GameScreen's status text 2 appended.
                    text = texts[j] + GameScreen.getStatusText(2);
                }
                Menu menu;
                (menu = GameMidlet.newMenu()).setLayout(1, 2, hasSecondCmd ? 1 : 0);
                menu.addTitle(title, icon, 1);
                if (picture != null) {
                    menu.addEntry(0, 1, null, new Image[]{picture}, 0);
                    menu.addEntry(1, 1, text, null, 0);
                } else {
                    menu.addEntry(0, 1, text, null, 0);
                }
                menu.setCursor(selectEvent, 0);
                menu.setCursor(menuId, 1);
                menu.setSize(GameScreen.getScreenWidth() - arrowSpace, GameScreen.getGameAreaHeight());
                menus[slot++] = menu;
            }
        }

        // noLinkMenu and backMenu share this title and use the full screen width, since no arrows
        // are drawn for them; their bodies are strings 178 and 170.
        String buttonText = GameScreen.loadString(168);

        noLinkMenu = GameMidlet.newMenu();
        noLinkMenu.setLayout(1, 1, 0);
        noLinkMenu.addTitle(buttonText, (Image) null, 1);
        noLinkMenu.addEntry(0, 1, GameScreen.loadString(178), (Image[]) null, 0);
        noLinkMenu.setCursor(1, 0);
        noLinkMenu.setSize(GameScreen.getScreenWidth(), GameScreen.getGameAreaHeight());

        backMenu = GameMidlet.newMenu();
        backMenu.setLayout(1, 1, 0);
        backMenu.addTitle(buttonText, (Image) null, 1);
        backMenu.addEntry(0, 1, GameScreen.loadString(170), (Image[]) null, 0);
        backMenu.setCursor(1, 0);
        backMenu.setSize(GameScreen.getScreenWidth(), GameScreen.getGameAreaHeight());
    }
}
