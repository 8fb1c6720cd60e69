import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class Resources {
	static Sprite[] sprites;
	static boolean  loaded;
	static Image    splashImage;
	static Image    cornerImage;
	static Image    mapImage;
	static Image    skyImage;
	static Image    endImage;
	static Image    spinImage;
	static Image    titleLogo;
	static Image[]  icons;
	static Sprite   barTiles;
	static Sprite   bottomBanner;
	static Sprite   choiceIcons;
	static Sprite   hudEdges;
	static Sprite   markerSprite;
	static Sprite   panelCap;
	static Sprite   sliderCap;
	static Sprite   stateIcons;
	static int      barHeight;
	static int      borderSize;
	static int      bottomBannerHeight;
	static int      bottomBannerWidth;
	static int      choiceIconHeight;
	static int      choiceIconWidth;
	static int      digitWidth;
	static int      hudEdgeWidth;
	static int      hudGap;
	static int      hudHeight;
	static int      mapStep;
	static int      markerHeight;
	static int      markerOffsetX;
	static int      markerWidth;
	static int      panelWidth;
	static int      selectorWidth;
	static int      sliderCapWidth;
	static int      sliderHeight;
	static int      tileWidth;

	static void loadAll() {
	}

	static void loadMore() {
	}

	static void loadLevel(int level) {
	}
}
