import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared art and the sizes the drawing code lays out with. loadAll loads the menu, panel and
 * prompt art at once; the play art follows one piece per title frame through loadMore.
 */
final class Resources {
	static Sprite[]      sprites;
	static boolean       loaded;
	static Image         splashImage;
	static Image         cornerImage;
	static Image         mapImage;
	static Image         skyImage;
	static Image         tileImage;
	static Image         endImage;
	static Image         spinImage;
	static Image         titleLogo;
	static Image[]       icons;
	static Sprite        barTiles;
	static Sprite        bottomBanner;
	static Sprite        choiceIcons;
	static Sprite        hudEdges;
	static Sprite        markerSprite;
	static Sprite        panelCap;
	static Sprite        sliderCap;
	static Sprite        stateIcons;
	static int           barHeight;
	static int           borderSize;
	static int           bottomBannerHeight;
	static int           bottomBannerWidth;
	static int           choiceIconHeight;
	static int           choiceIconWidth;
	static int           digitWidth;
	static int           hudEdgeWidth;
	static int           hudGap;
	static int           hudHeight;
	static int           mapStep;
	static int           markerHeight;
	static int           markerOffsetX;
	static int           markerWidth;
	static int           panelWidth;
	static int           selectorWidth;
	static int           sliderCapWidth;
	static int           sliderHeight;
	static int           tileWidth;
	// Play art as sprite index and frame count, loaded in this order by loadMore.
	private static int[] playArt  = {10, 6, 66, 1, 67, 1, 68, 1, 69, 1, 89, 1, 90, 1, 91, 1, 92, 1, 171, 1, 172, 1, 173, 1, 174, 1,
			175, 3, 176, 4, 177, 4, 205, 4, 211, 2};
	private static int   loadStep = 0;

	/**
	 * Called by startSession and on every return to the menu. Art already held is kept. Once the
	 * title has begun loading in the background, a return to the menu finishes that loading, so a
	 * skipped title never leaves play art missing.
	 */
	static void loadAll() {
		// panelCap stands for the whole group, since all of it is loaded together.
		if (panelCap == null) {
			panelCap = GameUtil.loadSprite("/panel.png", 2, 1);
			choiceIcons = GameUtil.loadSprite("/choice.png", 7, 1);
			bottomBanner = GameUtil.loadSprite("/banner.png", 5, 1);
			stateIcons = GameUtil.loadSprite("/state.png", 5, 1);
			// sprites must already be allocated before the first call.
			sprites[210] = GameUtil.loadSprite("/210", 1, 1);
			borderSize = panelCap.getHeight();
			panelWidth = panelCap.getWidth();
			choiceIconWidth = choiceIcons.getWidth();
			choiceIconHeight = choiceIcons.getHeight();
			bottomBannerWidth = bottomBanner.getWidth();
			bottomBannerHeight = bottomBanner.getHeight();
			selectorWidth = stateIcons.getWidth();
			digitWidth = TextRenderer.font.charWidth('0');
			// Message panels always span the scroll panel, which sits at the right edge.
			GameScreen.viewX = 208 - panelWidth;
			GameScreen.viewWidth = panelWidth;
		}
		// loadStep is still 0 until the title has started loadMore, so a call before then loads no
		// play art.
		if (loadStep > 0) {
			while (!loaded) {
				loadMore();
			}
		}
	}

	/**
	 * One piece of play art per call; the named HUD, marker and bar art come with the last step.
	 */
	static void loadMore() {
		// playArt is read in pairs (index, frames). Its 36 values take 18 calls, and the 19th call
		// loads the rest and sets loaded.
		if (loadStep < playArt.length) {
			sprites[playArt[loadStep]] = GameUtil.loadSprite("/" + playArt[loadStep], playArt[loadStep + 1], 1);
			loadStep += 2;
			return;
		}
		// There are 215 slots so that the highest index used, 212, fits.
		icons = new Image[215];
		for (int i = 140; i < 144; i++) {
			icons[i] = GameUtil.loadImage("/" + i);
		}
		icons[212] = GameUtil.loadImage("/212");
		// Effect images: 0 the sparkle of a struck point, 134 and 135 the items enemies drop.
		icons[0] = GameUtil.loadImage("/0");
		icons[134] = GameUtil.loadImage("/134");
		icons[135] = GameUtil.loadImage("/135");
		hudEdges = GameUtil.loadSprite("/hud.png", 2, 1);
		markerSprite = GameUtil.loadSprite("/marker.png", 16, 1);
		sliderCap = GameUtil.loadSprite("/slider.png", 2, 1);
		barTiles = GameUtil.loadSprite("/bar.png", 2, 1);
		hudHeight = hudEdges.getHeight();
		hudEdgeWidth = hudEdges.getWidth();
		hudGap = icons[212].getWidth();
		markerWidth = markerSprite.getWidth();
		markerHeight = markerSprite.getHeight();
		markerOffsetX = markerWidth;
		sliderCapWidth = sliderCap.getWidth();
		sliderHeight = sliderCap.getHeight();
		tileWidth = barTiles.getWidth();
		barHeight = barTiles.getHeight();
		loaded = true;
	}

	/**
	 * The level's art: the tile strip for World's map and the sky. Every level uses the same
	 * placeholders.
	 */
	static void loadLevel(int level) {
		tileImage = GameUtil.loadImage("/tiles.png");
		skyImage = GameUtil.loadImage("/sky.png");
	}
}
