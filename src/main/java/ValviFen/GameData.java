package ValviFen;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// 地点、人物、对话和结局
public class GameData extends ImageLoader
{
  // Speaker codes, as Resources.data holds them. 1 to 3 are also the codes getReplyKind takes.
  static final byte aWei = 0;
  static final byte tingTing = 1;
  static final byte jingWen = 2;
  static final byte qiQi = 3;
  static final byte xiaoLan = 4;
  static final byte landlord = 5;
  static final byte boss = 6;
  static final byte keeper = 7;
  static final byte teller = 8;
  static final byte dealer = 9;
  static final byte peddler = 10;

  static final String[] speakerNames = {"阿伟", "婷婷", "静雯", "琪琪", "晓兰", "房东", "老板", "店主", "算命", "庄家", "小贩"};

  // Stage -1 is index 0, -2 is index 1, and so on.
  static final String[] locationNames = {"阿伟的家", "小店", "公司", "中介", "饭店", "商店", "公园", "算命馆", "赌场", "小贩",
                                         "图书馆", "体育馆"};

  /**
   * Gift reply kinds by speaker code and gift, the gifts in the order of shop rows 4 to 15: 化妆盒,
   * 诗集, 布偶, 镯子, 山水画, 唐诗集, 龙泉剑, 钻戒, 唐寅山水, 古书珍本, 波斯猫, 臭袜子. GameCanvas
   * multiplies the gift's effect by the kind, counting 0 as 1.
   */
  static final int[][] replyKinds = {
      {},
      {2, 0, 1, 2, 0, 0, 0, 3, 0, 0, 1, 1},
      {0, 2, 0, 0, 2, 2, 0, 0, 3, 3, 1, 1},
      {0, 0, 2, 1, 0, 0, 3, 0, 0, 0, 2, 2}};

  /**
   * A girl's scenes by speaker code: 0 the first meeting (for 婷婷, the day she starts keeping the
   * shop), 1 at affection 20–30, 2 at 60–70, 3 the proposal lead-in at 100. She says the even lines
   * and 阿伟 the odd ones.
   */
  static final String[][][] scenes = {
      {},
      {{"阿伟哥，小店是你买的？", "以后就请你帮我看店。", "好！每天给你三百元。"},
       {"阿伟哥，谢谢你照顾我。", "我们是同乡嘛。"},
       {"阿伟哥，你变了好多。", "我会一直照顾你的。"},
       {"阿伟哥，我一直在等你。", "我也有话想对你说。"}},
      {{"请问要借什么书？", "我……随便看看。", "我叫静雯，有事找我。"},
       {"你常来看书呢。", "因为想见到你。"},
       {"和你聊天很开心。", "我也是。"},
       {"你好像有话要说？", "是的，静雯……"}},
      {{"喂，你也来锻炼吗？", "是啊，我叫阿伟。", "我是琪琪，比比看！"},
       {"你的力气见长啊。", "都是跟你学的。"},
       {"和你一起流汗真好。", "明天还一起练吧。"},
       {"今天你有点紧张啊。", "琪琪，我……"}},
      {{"欢迎光临！第一次来吗？", "是啊，有什么好吃的？", "我是晓兰，都很好吃！"},
       {"你又来啦，老样子？", "嗯，看到你就饿了。"},
       {"今天的菜是我做的。", "真好吃，和你一样好。"},
       {"阿伟，你怎么不吃？", "晓兰，我想说……"}}};

  // Each girl's usual choice, and what she says when 阿伟 proposes without the stats she needs.
  static final String[] girlChoices = {"", "_收钱_", "_看书_", "_锻炼_", "_吃饭_"};
  static final String[] notYet = {"", "先攒够一万元吧。", "你的文学还不够。", "你的力量还不够。", "你再多学点本事吧。"};

  static final String[][] endings = {
      {"阿伟和婷婷结婚了。", "两人一起经营小店，", "日子越过越红火。", "—— 完 ——"},
      {"阿伟娶了晓兰。", "两人开了家饭店，", "客人天天满座。", "—— 完 ——"},
      {"阿伟娶了静雯。", "两人一起读书写作，", "过着安静的日子。", "—— 完 ——"},
      {"阿伟娶了琪琪。", "两人每天一起锻炼，", "身体棒棒的。", "—— 完 ——"},
      {"阿伟交不起房租，", "被房东赶出了家门，", "只好回了乡下。", "游戏结束"}};

  public Image getLocationImage(int stage)
  {
    return loadImage("place" + (-stage));
  }

  public String getLocationName(int stage)
  {
    return locationNames[-stage - 1];
  }

  public String getSpeakerName(byte who)
  {
    return speakerNames[who];
  }

  public int getReplyKind(int choiceIndex, byte girl)
  {
    return replyKinds[girl][choiceIndex];
  }

  public String[] getEndingText()
  {
    return endings[GameCanvas.gameFlow - 7];
  }

  /**
   * Builds the talk of a stage from the game's state at call time. GameCanvas calls this on every
   * repaint, so no line count may change while a visit goes on, except through stageChoice and the
   * -9 diceStage, after which it fetches the talk again. A line "_A_B" is a two-way choice, and
   * the lines after it follow from stageChoice.
   */
  public Resources getDialogue(int stage)
  {
    Vector names = new Vector();
    StringBuffer who = new StringBuffer();
    int choice = GameCanvas.stageChoice;
    int money = GameCanvas.money;
    int gameFlow = GameCanvas.gameFlow;
    switch (stage)
    {
      case -1: //阿伟的家
        if (gameFlow == 1)
        {
          say(names, who, aWei, "终于到城里了！");
          say(names, who, aWei, "这间小屋就是我的家。");
          say(names, who, landlord, "房租每七天交一次。");
          say(names, who, aWei, "好，我先出去转转。");
        }
        else if (GameCanvas.rentFlag)
        {
          int rent = (gameFlow < 3) ? 300 : ((gameFlow < 5) ? 900 : 600);
          say(names, who, landlord, "阿伟，该交房租了，" + rent + "元。");
          say(names, who, aWei, "_交房租_不交");
          if (choice == 0 && money >= rent)
          {
            say(names, who, aWei, "给您，" + rent + "元。");
            // keyPressed takes the rent when the talk reaches this line.
            say(names, who, landlord, "好，您慢走。");
          }
          else
          {
            say(names, who, aWei, (choice == 0) ? "我交不起房租……" : "我不交！");
            say(names, who, landlord, "那你就搬出去吧！");
          }
        }
        else
        {
          say(names, who, aWei, "回家了，做点什么呢？");
          say(names, who, aWei, "_使用物品_休息");
          say(names, who, aWei, (choice == 0) ? "用哪一件呢？" : "好好睡一觉吧。");
        }
        break;
      case -2: //婷婷
        if (gameFlow < 3)
        {
          say(names, who, tingTing, "阿伟哥，你也来城里了！");
          say(names, who, tingTing, "这家小店要卖三千元。");
          say(names, who, aWei, "我去中介问问。");
          break;
        }
        girl(names, who, tingTing, GameCanvas.affectionTingTing, gameFlow == 3, money >= 10000, "店里还好吗？");
        break;
      case -3: // 公司
        if (gameFlow < 5)
        {
          say(names, who, boss, "公司重地，闲人免进。");
          say(names, who, boss, "有一万元再来吧。");
          break;
        }
        if (gameFlow == 5)
        {
          say(names, who, boss, "恭喜，公司归你了！");
          say(names, who, aWei, "以后就在这里进修。");
        }
        say(names, who, boss, "老板，今天做什么？");
        say(names, who, boss, "_水晶球_进修");
        if (choice == 0)
        {
          say(names, who, aWei, (GameCanvas.shopItemData[17][1] >= 1) ? "水晶球亮了起来。" : "得先买个水晶球。");
        }
        else
        {
          say(names, who, boss, "进修辛苦了。");
        }
        break;
      case -4: // 中介
        int cost = (gameFlow < 3) ? 3000 : 10000;
        if (GameCanvas.specialEvent && mainMIDlet.instance.screen.firstVisitFlags[4] == 1)
        {
          say(names, who, boss, "这里是中介，也招短工。");
        }
        if (gameFlow < 6)
        {
          say(names, who, boss, ((gameFlow < 3) ? "小店" : "公司") + "卖" + cost + "元。");
        }
        say(names, who, boss, "_打工_买下");
        if (choice == 0)
        {
          say(names, who, boss, "辛苦了，这是工钱。");
          say(names, who, boss, "欢迎再来。");
        }
        else if (gameFlow == 3 || gameFlow == 5 || (gameFlow < 6 && money >= cost))
        {
          say(names, who, boss, "成交！明天去看看吧。");
          // keyPressed takes the money when the talk reaches this line, and the day ends.
          say(names, who, boss, "........");
        }
        else
        {
          say(names, who, boss, (gameFlow < 6) ? "钱不够就算了。" : "没有要卖的了。");
          say(names, who, boss, "欢迎再来。");
        }
        break;
      case -5: //晓兰
        girl(names, who, xiaoLan, GameCanvas.affectionXiaoLan, mainMIDlet.instance.screen.firstVisitFlags[3] == 1,
             GameCanvas.strength >= 50 && GameCanvas.literacy >= 70, "想吃点什么？");
        break;
      case -6: // 商店
        say(names, who, keeper, "欢迎光临！");
        say(names, who, keeper, "_买东西_打工");
        say(names, who, keeper, (choice == 0) ? "随便挑吧。" : "辛苦了，这是工钱。");
        say(names, who, keeper, "欢迎再来。");
        break;
      case -7: // 公园
        String[][] outcomes = {{"散步后体力＋20。", "摔了一跤，体力－20。", "捡到了100元！", "钱包丢了100元。"},
                               {"挖到了500元！", "挖到了1000元！", "挖到了3000元！", "什么也没挖到。"}};
        say(names, who, aWei, "公园里真热闹。");
        say(names, who, aWei, "_散步_寻宝");
        say(names, who, aWei, outcomes[choice][GameCanvas.randomB]);
        break;
      case -8: // 算命馆
        say(names, who, teller, "一百元，看看姑娘们的心意？");
        say(names, who, aWei, "_看_不看");
        say(names, who, teller, (choice == 0) ? "请看。" : "不信就算了。");
        // "钱不够！" jumps here.
        say(names, who, teller, "天机不可泄露。");
        break;
      case -9: // 赌钱
        int total = GameCanvas.diceOne + GameCanvas.diceTwo + GameCanvas.diceThree;
        say(names, who, dealer, "来赌一把吗？");
        say(names, who, aWei, "_赌_不赌");
        if (GameCanvas.diceStage == 0 && choice == 1)
        {
          say(names, who, dealer, "不赌就请回吧。");
          break;
        }
        // Opens the stake list while diceStage is 1.
        say(names, who, dealer, "下多少？");
        say(names, who, dealer, "_大_小");
        say(names, who, dealer, GameCanvas.diceOne + "、" + GameCanvas.diceTwo + "、" + GameCanvas.diceThree + "，" + ((total > 9) ? "大！" : "小！"));
        say(names, who, dealer, (choice == ((total > 9) ? 0 : 1)) ? "你赢了" + GameCanvas.stake + "元！" : "你输了" + GameCanvas.stake + "元。");
        break;
      case -10: // 小贩
        say(names, who, peddler, "好东西，只卖一件！");
        say(names, who, peddler, "_买_不买");
        say(names, who, peddler, (choice == 0) ? "挑一件吧。" : "明天就不在这了。");
        break;
      case -11: //静雯
        girl(names, who, jingWen, GameCanvas.affectionJingWen, mainMIDlet.instance.screen.firstVisitFlags[1] == 1,
             GameCanvas.literacy >= 100, "多读书有好处。");
        break;
      case -12: //琪琪
        girl(names, who, qiQi, GameCanvas.affectionQiQi, mainMIDlet.instance.screen.firstVisitFlags[2] == 1,
             GameCanvas.strength >= 100, "加油，再来一组！");
        break;
    }
    Resources r = new Resources();
    r.names = new String[names.size()];
    names.copyInto(r.names);
    r.data = new byte[who.length()];
    for (int i = 0; i < r.data.length; i++)
    {
      r.data[i] = (byte) who.charAt(i);
    }
    return r;
  }

  /**
   * A girl's visit: her scene while specialEvent is set, then her usual choice and its lines. The
   * scene is picked by affection, but only specialEvent, which holds for the whole visit, decides
   * whether there is one, so the +5 of a scene or a gift never changes the line count.
   */
  private void girl(Vector names, StringBuffer who, byte girl, int affection, boolean first, boolean ready, String reply)
  {
    int gameFlow = GameCanvas.gameFlow;
    boolean propose = affection >= 100 && gameFlow > 5;
    if (GameCanvas.specialEvent)
    {
      String[] scene = scenes[girl][first ? 0 : (propose ? 3 : ((affection > 60) ? 2 : 1))];
      for (int i = 0; i < scene.length; i++)
      {
        say(names, who, (i % 2 == 0) ? girl : aWei, scene[i]);
      }
    }
    say(names, who, girl, "阿伟，你来啦。");
    say(names, who, aWei, girlChoices[girl] + (propose ? "求婚" : "送礼物"));
    if (GameCanvas.stageChoice == 0)
    {
      if (girl == tingTing)
      {
        say(names, who, girl, (GameCanvas.day == GameCanvas.oldDay) ? "今天已经给过了。" : "这是店里的收入。");
        // keyPressed resets oldDay and ends the visit when the talk reaches this line.
        say(names, who, girl, "...");
      }
      else
      {
        say(names, who, girl, reply);
        say(names, who, girl, "下次再来吧。");
      }
    }
    else
    {
      if (gameFlow >= 7 && gameFlow <= 10)
      {
        say(names, who, girl, "我愿意嫁给你！");
      }
      else
      {
        say(names, who, girl, (propose && !ready) ? notYet[girl] : "要送我什么？");
      }
      say(names, who, girl, "下次再来吧。");
    }
  }

  private void say(Vector names, StringBuffer who, byte speaker, String text)
  {
    names.addElement(text);
    who.append((char) speaker);
  }
}
