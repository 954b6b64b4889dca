/*
 * Reads the stored closet items into Item objects and answers three buttons, each writing its
 * whole result into the one result TextView. Organize counts items per category and counts items
 * with no location. Outfit sorts items into clothing groups by keywords in category and name, then
 * picks a dress or a top and bottom pair, plus accessories, by color compatibility. The buy check
 * compares a typed category and color with stored items. Each action calls items() again, so it
 * sees the current rows, and no other state is kept besides db and out.
 */
package com.raldezo.ai;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ClosetToolsActivity extends AppCompatActivity {
private AppDb db; private TextView out;
@Override protected void onCreate(Bundle b){super.onCreate(b); setContentView(R.layout.activity_closet_tools); db=new AppDb(this); out=findViewById(R.id.toolsResult);
findViewById(R.id.btnOrganize).setOnClickListener(v->organize()); findViewById(R.id.btnOutfit).setOnClickListener(v->outfit()); findViewById(R.id.btnShouldBuy).setOnClickListener(v->buyDialog());}
/**
 * Builds the list from the rows of db.closet(""); try-with-resources closes the cursor, and
 * getColumnIndexOrThrow throws if a named column is absent.
 */
private List<Item> items(){List<Item> a=new ArrayList<>(); try(Cursor c=db.closet("")){while(c.moveToNext())a.add(new Item(c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("category")), c.getString(c.getColumnIndexOrThrow("color")), c.getString(c.getColumnIndexOrThrow("location"))));}return a;}
/**
 * Blank or whitespace-only categories are counted under one shared uncategorized label, and an
 * item whose location is blank after trimming adds to noLoc.
 */
private void organize(){List<Item> a=items(); if(a.isEmpty()){out.setText("دولابك فارغ. أضيفي القطع أولًا.");return;} Map<String,Integer>byCat=new HashMap<>(); int noLoc=0; for(Item i:a){String c=i.cat.trim().isEmpty()?"غير مصنف":i.cat.trim(); byCat.put(c,(byCat.containsKey(c)?byCat.get(c):0)+1); if(i.loc.trim().isEmpty())noLoc++;}
// HashMap iteration order is unspecified, so the category lines come out in no fixed order.
StringBuilder s=new StringBuilder("خطة ترتيب دولابي\n\n"); for(Map.Entry<String,Integer>e:byCat.entrySet()) s.append("• ").append(e.getKey()).append(": ").append(e.getValue()).append(" قطعة\n"); s.append("\n");
if(noLoc>0)s.append("لديك ").append(noLoc).append(" قطعة بدون مكان محدد. ابدئي بها وحددي: رف / درج / شماعات / صندوق موسمي.\n\n");
s.append("ترتيب عملي مقترح:\n1) الأكثر استخدامًا في مستوى اليد والعين.\n2) اجمعي النوع نفسه معًا.\n3) افصلي ما يحتاج تصليح أو تبرع.\n4) اكتبي مكان القطعة داخل Beauty Lens حتى تجديها بالبحث."); out.setText(s.toString());}
private void outfit(){List<Item> a=items(); if(a.isEmpty()){out.setText("أضيفي ملابسك أولًا.");return;} List<Item> tops=new ArrayList<>(),bottoms=new ArrayList<>(),dresses=new ArrayList<>(),shoes=new ArrayList<>(),bags=new ArrayList<>(),hijabs=new ArrayList<>();
// The checks are separate ifs, not else-ifs, so an item can join several groups; a name holding
// both "shirt" and "dress" lands in tops and dresses. Lowercasing only affects the Latin keywords.
for(Item i:a){String k=(i.cat+" "+i.name).toLowerCase(Locale.ROOT); if(has(k,"فستان","عباية","dress"))dresses.add(i); if(has(k,"بلوز","قميص","تيشيرت","جاكيت","top","shirt"))tops.add(i); if(has(k,"بنطل","تنور","جينز","pants","jeans","skirt"))bottoms.add(i); if(has(k,"حذاء","جزمة","صندل","كوتشي","shoe","sneaker"))shoes.add(i); if(has(k,"شنط","حقيبة","bag"))bags.add(i); if(has(k,"حجاب","طرحة","scarf"))hijabs.add(i);}
// A dress, when found, replaces the top and bottom entirely. Otherwise the first compatible top
// and bottom pair in list order wins, falling back to the first of each. If only one of those
// groups has items, only that piece is set.
Item dress=dresses.isEmpty()?null:dresses.get(0), top=null,bottom=null; if(dress==null && !tops.isEmpty()&&!bottoms.isEmpty()){outer: for(Item t:tops) for(Item p:bottoms) if(colorsCompatible(t.color,p.color)){top=t;bottom=p;break outer;} if(top==null){top=tops.get(0); bottom=bottoms.get(0);}} else if(dress==null){if(!tops.isEmpty())top=tops.get(0); if(!bottoms.isEmpty())bottom=bottoms.get(0);}
// Accessories match the dress color, else the top color, else "". An empty base counts as
// compatible with everything, so the first item of each group is taken.
Item shoe=pickCompatible(shoes, dress!=null?dress.color:(top!=null?top.color:"")); Item bag=pickCompatible(bags, dress!=null?dress.color:(top!=null?top.color:"")); Item hijab=pickCompatible(hijabs, dress!=null?dress.color:(top!=null?top.color:""));
StringBuilder s=new StringBuilder("لوك من الموجود في دولابك\n\n"); if(dress!=null)s.append("• القطعة الرئيسية: ").append(dress.name).append(colorText(dress)).append("\n"); else {if(top!=null)s.append("• أعلى: ").append(top.name).append(colorText(top)).append("\n"); if(bottom!=null)s.append("• أسفل: ").append(bottom.name).append(colorText(bottom)).append("\n");} if(shoe!=null)s.append("• حذاء: ").append(shoe.name).append(colorText(shoe)).append("\n"); if(bag!=null)s.append("• شنطة: ").append(bag.name).append(colorText(bag)).append("\n"); if(hijab!=null)s.append("• حجاب: ").append(hijab.name).append(colorText(hijab)).append("\n");
// The fallback hint appears only when no main piece was chosen, even if accessories were listed
// above it.
s.append(dress==null&&top==null&&bottom==null?"لم أجد تصنيفات كافية. اكتبي نوع كل قطعة في دولابي للحصول على تنسيق أفضل.":"\nتم تفضيل القطع ذات الألوان المتقاربة أو المحايدة عند توفر بيانات اللون."); out.setText(s.toString());}
private String colorText(Item i){return i.color.trim().isEmpty()?"":" ("+i.color+")";}
/**
 * Returns null only for an empty list; otherwise the first compatible item, or the first item when
 * none match.
 */
private Item pickCompatible(List<Item> xs,String base){if(xs.isEmpty())return null; for(Item i:xs)if(colorsCompatible(base,i.color))return i; return xs.get(0);}
/**
 * Null or empty colors, equal colors and any neutral color all count as compatible. Other colors
 * must match one fixed pair in either order, tested by substring.
 */
private boolean colorsCompatible(String a,String b){a=a==null?"":a.toLowerCase(Locale.ROOT); b=b==null?"":b.toLowerCase(Locale.ROOT); if(a.isEmpty()||b.isEmpty()||a.equals(b)||neutral(a)||neutral(b))return true; return pair(a,b,"أزرق","بيج")||pair(a,b,"كحلي","أبيض")||pair(a,b,"أخضر","بيج")||pair(a,b,"زيتوني","بيج")||pair(a,b,"وردي","رمادي")||pair(a,b,"أحمر","أسود")||pair(a,b,"بنفسجي","رمادي")||pair(a,b,"بني","كريمي");}
private boolean neutral(String s){return has(s,"أسود","اسود","أبيض","ابيض","بيج","رمادي","كحلي","بني","اوف","أوف","كريمي");}
/**
 * Uses substring containment, so a color that includes one word of the pair, plus extra words,
 * still matches.
 */
private boolean pair(String a,String b,String x,String y){return (a.contains(x)&&b.contains(y))||(a.contains(y)&&b.contains(x));}
/**
 * Substring search, so a short keyword also matches longer words that contain it.
 */
private boolean has(String s,String...w){for(String x:w)if(s.contains(x))return true; return false;}
/**
 * Converts 18 dp side padding to pixels; at density 2.0 that is 36 px.
 */
private void buyDialog(){LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); int p=Math.round(18*getResources().getDisplayMetrics().density); box.setPadding(p,0,p,0); EditText cat=new EditText(this); cat.setHint("نوع القطعة، مثال: بلوزة"); box.addView(cat); EditText color=new EditText(this); color.setHint("اللون"); box.addView(color); new AlertDialog.Builder(this).setTitle("هل أشتريها؟").setView(box).setNegativeButton("إلغاء",null).setPositiveButton("تحليل",(d,x)->shouldBuy(cat.getText().toString(),color.getText().toString())).show();}
/**
 * same counts stored categories containing the typed category. exact also needs the color to
 * contain the typed color. An empty category leaves both counts at zero.
 */
private void shouldBuy(String cat,String color){cat=cat.trim().toLowerCase(Locale.ROOT); color=color.trim().toLowerCase(Locale.ROOT); int same=0,exact=0; for(Item i:items()){String c=i.cat.toLowerCase(Locale.ROOT), col=i.color.toLowerCase(Locale.ROOT); if(!cat.isEmpty()&&c.contains(cat))same++; if(!cat.isEmpty()&&!color.isEmpty()&&c.contains(cat)&&col.contains(color))exact++;}
// Two or more exact matches advise reconsidering, one asks for a clearly different cut or use, and
// zero suggests the item adds variety.
String v=exact>=2?"راجعي الشراء — عندك أكثر من قطعة شديدة الشبه.":exact==1?"اشتريها فقط لو القصة أو الاستخدام مختلفان بوضوح.":"لا توجد قطعة مطابقة مسجلة؛ الشراء قد يضيف تنوعًا.";
out.setText("مقارنة مع دولابك\n\n• قطع من نفس النوع: "+same+"\n• من نفس النوع واللون: "+exact+"\n\n"+v+"\n\nقبل الدفع اسألي نفسك: هل ستنسق مع 3 قطع على الأقل عندي؟");}
/**
 * Null category, color and location become "", so the trim and lowercase calls elsewhere need no
 * null checks.
 */
static class Item{String name,cat,color,loc; Item(String n,String c,String co,String l){name=n;cat=c==null?"":c;color=co==null?"":co;loc=l==null?"":l;}}
}
