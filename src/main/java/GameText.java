/**
 * Holds the game's fixed display strings as public statics: story and lore passages,
 * single-character command labels, status messages, setting labels, menu item lists, purchase and
 * level prompts, credits and help text. Only the smsPrompts entries carry a stated meaning. Every
 * field is public, static and non-final, so any code can replace a string at run time.
 */
public final class GameText {

	/**
	 * Each story passage is a one-element array, which fits String[] parameters such as
	 * TextPager's array constructor.
	 */
	public static String[] chapterOneText = { "光明和情怡继续寻找幻灭，幽冥城到处充满了血腥，杀戮。情怡始终不相信这是事实..." };
	
	public static String[] chapterTwoText = { "为诗人所赞颂的神秘星光从未照耀这块土地，放射出温暖生命力的阳光也不得其门而入..." };
	
	public static String[] skyCityText = { "天空城，爱丝哥蒙大陆西部最繁荣昌盛的城市。天空城，四面都是尉蓝的大海，远远望去，宛如在蓝色的天空中高耸的城市..." };
	
	public static String[] worldLoreText = {"无极经过长年征战终于统一爱丝哥蒙国，光明，幻灭，无欢三大勇士分别建立天空城，幽冥城，无量城，以保障国家的稳定。" };
	
	public static String[] endingText = {"幻灭被击败了，幽冥城一夜之间又恢复了往日的宁静，情怡看着哥哥面目全非的尸体，始终无法了解为什么会发生这样的事情。" };
	
	/**
	 * The two empty entries would become blank lines if given to TextPager's array constructor.
	 */
	public static String[] thanksLines = {"感谢您的支持。","",""};
	

	// game commands
	public static String actionMove = "行";
	/**
	 * Each command label is a single character.
	 */
	public static String actionRest = "休";
	public static String actionStop = "停";
	public static String actionShift = "移";
	public static String actionReturn = "返";
	public static String attackCmd = "攻";
	public static String petCmd = "宠";
	public static String trapCmd = "陷";

	
	/**
	 * Feedback messages for trap placement, movement, attacks, mana and levelling.
	 */
	public static String trapPlacedOk = "陷阱放置成功";
	public static String cannotPlace = "不能放置";
	public static String cannotMove = "不能移动";
	public static String cannotAttack = "不能攻击";
	public static String noEnemyInRange = "没有敌人在攻击区域";
	public static String notEnoughMana = "您的法力不够";
	public static String levelUp = "等级上升";
	
	public static String directionControl = "方向控制";
	
	/**
	 * Two named options shown beside directionControl.
	 */
	public static String planOne = "方案一";
	public static String planTwo = "方案二";
	
	/**
	 * Labels for the four diagonal directions.
	 */
	public static String upLeft = "左上";
	public static String downLeft = "左下";
	public static String upRight = "右上";
	public static String downRight = "右下";
	
	/**
	 * Label for the sound setting and its two values.
	 */
	public static String soundLabel = "音效";
	public static String onLabel = "开";
	public static String offLabel = "关";
	
	/**
	 * Status labels for mana, stamina, level and attack.
	 */
	public static String manaLabel = "法力";
	public static String staminaLabel = "体力";
	public static String levelLabel = "等级";
	public static String attackLabel = "攻击";
	
	public static String confirmExit = "确定要离开游戏?";
	public static String confirmSound = "要开启游戏音效?";
	public static String recordDeleteWarning = "记录会被删除";
	
	public static String confirmPrompt = "确定吗?";
	
	public static String congrats = "恭喜";
	
	public static String battleWon = "战斗胜利!";
	public static String battleLost = "战斗失败!";
	public static String restartBattle = "重新开始战斗?";
	public static String pressAnyKeyStart = "按任意键开始游戏";
	
	public static String allyAttack = "我方攻击";
	public static String enemyAttack = "敌方攻击";
	
	public static String loadingLabel = "读取中";
	public static String pausedLabel = "暂停";
		
	/**
	 * Seven entries in a fixed order. The comment above each entry repeats its text.
	 */
	public static String[] mainMenuItems = { 
		// 开始游戏
		"开始游戏", 
		// 继续游戏
		"继续游戏", 
		// 游戏帮助
		"游戏帮助", 
		// 游戏设定
		"游戏设定",
		// 更多游戏
		"更多游戏",
		// 关于游戏
		"关于游戏",
		// 退出游戏
		"退出游戏"
	};
	
	/**
	 * Battle menu with five entries; the first is an instant upgrade entry. The other four match
	 * pauseMenuItems in the same order.
	 */
	public static String[] battleMenuItems = { 
		// 立刻升级
		"立刻升级", 
		// 返回游戏
		"返回游戏",
		// 游戏帮助
		"游戏帮助",
		// 系统设定
		"系统设定",
		// 退出战斗
		"退出战斗"
	};
	
	public static String[] pauseMenuItems = { 
		// 返回游戏
		"返回游戏",
		// 游戏帮助
		"游戏帮助",
		// 系统设定
		"系统设定",
		// 退出战斗
		"退出战斗"
	};
	
	/**
	 * Five upgrade choices. The trailing comma is legal in Java and adds no element.
	 */
	public static String[] upgradeItems = {
		"直接升级",
		"体力永久提高15点",
		"法力永久提高15点",
		"体力全恢复",
		"法力全恢复",
	};
	
	public static String reviveItem = "原地复活";

	/**
	 * A purchase page's lines, by its state: asking, sending, paid, unpaid.
	 */
	public static String[] smsPrompts = { "发送短信购买?", "发送中...", "购买成功", "发送失败,未购买" };

	/**
	 * Two choices: unlock the next stage or all stages.
	 */
	public static String[] levelClearItems = {
		"开启下一关卡",
		"开启全部关卡",
	};
	
	public static String[] storyLines = {
		"看来事情真的很严重,还是先去天空城找光明大师吧。",
		"要尽快将此事去禀告光明大师。",
		"幻灭真的已经开始叛乱了吗？下面的剧情更加迂回曲折。",
		"幻灭为何变的如此冷漠？快来唤醒自己的兄弟，挽救珍贵的亲情吧！",
		"幽灵城怎么到处都是吃人的骷髅？幻灭究竟去了哪里？",
	};
	
	/**
	 * Twelve entries in groups of three. Each group is a label and a value followed by an empty
	 * spacer.
	 */
	public static String[] creditLines = {
		"" , "仙剑降魔录II" , "" ,
		"版本" , "v1.0" , "" ,
		"Example Games" , "games.example" , "" ,
		"内容提供:" , "Example Content" , ""
	};
	
	/**
	 * Title lines come before an empty entry. Control help is split into short pieces, probably to
	 * fit narrow lines.
	 */
	public static String[] helpLines = {
		"故 事 简 介", "",
		"爱丝哥蒙国大将军修罗阴谋判乱，用计挑唆幽冥城城主幻灭，天空城城主光明为了维护爱丝哥蒙国和平，毅然闯入幽冥地域，终于发现事情真相。", "",
		"操 作 帮 助","",
		"一.动作选择", "方向键和数字键", "盘2,4,6,8,选择主", "角周围图标，进",
		"行相应操作。", "二.确认:", "左软键或数字键5", "三.返回:", "右软键", ""
	};
}
