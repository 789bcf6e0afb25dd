package com.zenmeza.hallo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloImgHelper;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.TakingPhotoActivity;
import com.zenmeza.hallo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增/编辑卡片
 * **/
public class AddCardActivity extends TakingPhotoActivity implements
		View.OnClickListener {
	private ImageView iv_photo;

	private EditText et_name;
	private EditText et_en_name;

	private EditText et_tel1;
	private EditText et_tel2;
	private EditText et_tel3;
	private EditText et_tel4;
	private EditText et_tel5;

	private EditText et_mail1;
	private EditText et_mail2;
	private EditText et_mail3;
	private EditText et_mail4;
	private EditText et_mail5;

	private EditText et_company;
	private EditText et_department;
	private EditText et_title;
	private EditText et_address;
	private EditText et_web;

	private EditText et_society1;
	private EditText et_society2;
	private EditText et_society3;
	private EditText et_society4;
	private EditText et_society5;

	private ImageView iv_tel1;
	private ImageView iv_tel2;
	private ImageView iv_tel3;
	private ImageView iv_tel4;
	private ImageView iv_tel5;

	private ImageView iv_mail1;
	private ImageView iv_mail2;
	private ImageView iv_mail3;
	private ImageView iv_mail4;
	private ImageView iv_mail5;

	private ImageView iv_society1;
	private ImageView iv_society2;
	private ImageView iv_society3;
	private ImageView iv_society4;
	private ImageView iv_society5;

	private ImageView iv_name_lock;
	private ImageView iv_en_name_lock;

	private ImageView iv_tel1_lock;
	private ImageView iv_tel2_lock;
	private ImageView iv_tel3_lock;
	private ImageView iv_tel4_lock;
	private ImageView iv_tel5_lock;

	private ImageView iv_mail1_lock;
	private ImageView iv_mail2_lock;
	private ImageView iv_mail3_lock;
	private ImageView iv_mail4_lock;
	private ImageView iv_mail5_lock;

	private ImageView iv_company_lock;
	private ImageView iv_department_lock;
	private ImageView iv_title_lock;
	private ImageView iv_address_lock;
	private ImageView iv_web_lock;

	private ImageView iv_society1_lock;
	private ImageView iv_society2_lock;
	private ImageView iv_society3_lock;
	private ImageView iv_society4_lock;
	private ImageView iv_society5_lock;

	private ImageView iv_category_lock;
	private ImageView iv_remark_lock;

	private LinearLayout ll_tel2;
	private LinearLayout ll_tel3;
	private LinearLayout ll_tel4;
	private LinearLayout ll_tel5;

	private LinearLayout ll_mail2;
	private LinearLayout ll_mail3;
	private LinearLayout ll_mail4;
	private LinearLayout ll_mail5;

	private LinearLayout ll_society2;
	private LinearLayout ll_society3;
	private LinearLayout ll_society4;
	private LinearLayout ll_society5;

	private TextView tv_tel1;
	private TextView tv_tel2;
	private TextView tv_tel3;
	private TextView tv_tel4;
	private TextView tv_tel5;

	private TextView tv_mail1;
	private TextView tv_mail2;
	private TextView tv_mail3;
	private TextView tv_mail4;
	private TextView tv_mail5;

	private TextView tv_society1;
	private TextView tv_society2;
	private TextView tv_society3;
	private TextView tv_society4;
	private TextView tv_society5;

	private TextView tv_category;

	private RelativeLayout rl_progressBar;

	private String[] strArrayTel;
	private String[] strArrayMail;
	private String[] strArraySociety;
	private List<String> listCategoryName;
	private List<String> listCaid;

	/**
	 * Number of visible rows in each group, from 1 to 5. Rows before the last show a close icon
	 * and the last shows add. The click handlers, the del*View methods and the select dialogs all
	 * rely on this count matching the visible rows.
	 */
	private int intNumberTel = 1;
	private int intNumberMail = 1;
	private int intNumberSociety = 1;

	private EditText et_remark;

	private LinearLayout ll_category_remark;
	/**
	 * 安卓库
	 */
	private AQuery aq;
	/**
	 * 是否是编辑页面
	 */
	private boolean isEdit = false;
	/**
	 * 是否我的名片
	 */
	private boolean isMyCard = false;
	/**
	 * CID
	 */
	private String strCid = "";
	/**
	 * 编辑数据
	 */
	private String jsonData;
	/**
	 * CAID
	 */
	private String strCaid = "0";
	/**
	 * 备注
	 */
	private String strRemark = "";

	/**
	 * Position of the selected category in listCategoryName and listCaid; 0 is no category.
	 */
	private int intCaidNow = 0;
	/**
	 * 名片摘要（头像)
	 */
	private String strCardshead = "";
	/**
	 * 是否更改头像
	 */
	private boolean isChangeHead = false;
	/**
	 * 任务
	 */
	private CardPutTask mCardPutTask;

	private UploadMugShotTask mUploadMugShotTask;
	private RemarkTask mRemarkTask;
	ChangeCategoryTask mChangeCategoryTask;

	/**
	 * 编辑范围：全部编辑
	 */
	public static final int EDIT_RANGE_ALL = 1;
	/**
	 * 编辑范围：仅可编辑类别与备注字段
	 */
	public static final int EDIT_RANGE_CATEGORY_REMARK = 2;
	/**
	 * 编辑范围：仅可编辑头像
	 */
	public static final int EDIT_RANGE_PHOTO = 3;
	/**
	 * 编辑范围
	 */
	private int mEditRange = EDIT_RANGE_ALL;

	/**
	 * These wrap the company, department, title, address and web rows. They are
	 * hidden when empty in the restricted edit ranges.
	 */
	LinearLayout mCompanyLayout;
	LinearLayout mDepartmentLayout;
	LinearLayout mTitleLayout;
	LinearLayout mAddressLayout;
	LinearLayout mWebLayout;
	LinearLayout mCategoryLayout;
	LinearLayout mRemarkLayout;
	LinearLayout mSociety1;
	LinearLayout mSociety2;
	LinearLayout mSociety3;
	LinearLayout mSociety4;
	LinearLayout mSociety5;

	/**
	 * 名片数据类别
	 */
	String mCardType = "0";
	public static final int TYPE_CAMERA = 1;
	public static final int TYPE_PHOTO = 3;
	public String mPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_card);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Edit mode needs all three of edit, data and cid. With any of them missing the screen
		// adds a new card and jsonData stays null.
		Intent i = getIntent();
		if (i != null && i.hasExtra("edit") && i.hasExtra("data")
				&& i.hasExtra("cid")) {
			isEdit = i.getBooleanExtra("edit", false);
			jsonData = i.getStringExtra("data");
			HalloUtil.Log("AddCardActivity:jsonData", jsonData);
			strCid = i.getStringExtra("cid");
			getActionBar().setTitle(R.string.edit_card);
		}

		if (i != null && i.hasExtra("mycard")) {
			isMyCard = i.getBooleanExtra("mycard", false);
		}
		if (i != null && i.hasExtra("remark")) {
			strRemark = i.getStringExtra("remark");
		}
		if (i != null && i.hasExtra("edit_range")) {
			mEditRange = i.getIntExtra("edit_range", EDIT_RANGE_ALL);
		}
		// findView reads strRemark and isMyCard and builds the category lists, so the extras must
		// be read before it and the edit data parsed after it.
		findView();
		strArrayTel = getResources().getStringArray(R.array.array_tel_type);
		strArrayMail = getResources().getStringArray(R.array.array_mail_type);
		strArraySociety = getResources().getStringArray(
				R.array.array_society_type);
		if (isEdit) {
			try {
				JSONObject jObjData = new JSONObject(jsonData);
				// optString gives "" when the data has no type, which sends the save through
				// CardPutTask.
				mCardType = jObjData.optString("type");

				// Own card has no category. caid stays "0" and the category and remark block is
				// hidden in findView.
				if (!isMyCard) {
					strCaid = jObjData.getString("caid");
					// Looks up the caid in the parallel lists built by findView. If it is not
					// found, intCaidNow stays 0, which is the no-category entry and shows an empty
					// label.
					if (!strCaid.equals("") && !strCaid.equals("0")) {
						for (int j = 0; j < listCaid.size(); j++) {
							if (listCaid.get(j).equals(strCaid)) {
								intCaidNow = j;
								break;
							}
						}
						if (listCategoryName.size() > intCaidNow
								&& intCaidNow > 0) {
							tv_category.setText(listCategoryName
									.get(intCaidNow));
						} else {
							tv_category.setText("");
						}
					}
				}

				et_name.setText(jObjData.getString("name_ch"));
				et_en_name.setText(jObjData.getString("name_en"));
				// A photo is loaded only when cardshead is "1". Its address is built from cid,
				// code and modifytime.
				if (jObjData.getString("cardshead").equals("1")) {
					aq.id(R.id.iv_photo).image(HalloImgHelper
							.getMugShotSmall(jObjData.getString("cid"),
									jObjData.getString("code"),
									jObjData.getString("modifytime")), false,
							true);
				}
				List<String> mListTel = new ArrayList<String>();
				List<String> mListTelType = new ArrayList<String>();
				// Type codes are 1-based positions in strArrayTel, and "0" or "" marks an unused
				// slot, so type "2" shows strArrayTel[1]. Filled slots are packed into consecutive
				// rows: if only tel1 and tel3 are filled, tel3 appears in row 2.
				if (!jObjData.getString("teltype1").equals("0")
						&& !jObjData.getString("teltype1").equals("")) {
					mListTel.add(jObjData.getString("tel1"));
					mListTelType.add(strArrayTel[HalloUtil
							.string2int(jObjData.getString("teltype1")) - 1]);
				}

				if (!jObjData.getString("teltype2").equals("0")
						&& !jObjData.getString("teltype2").equals("")) {
					mListTel.add(jObjData.getString("tel2"));
					mListTelType.add(strArrayTel[HalloUtil
							.string2int(jObjData.getString("teltype2")) - 1]);
				}

				if (!jObjData.getString("teltype3").equals("0")
						&& !jObjData.getString("teltype3").equals("")) {
					mListTel.add(jObjData.getString("tel3"));
					mListTelType.add(strArrayTel[HalloUtil
							.string2int(jObjData.getString("teltype3")) - 1]);
				}

				if (!jObjData.getString("teltype4").equals("0")
						&& !jObjData.getString("teltype4").equals("")) {
					mListTel.add(jObjData.getString("tel4"));
					mListTelType.add(strArrayTel[HalloUtil
							.string2int(jObjData.getString("teltype4")) - 1]);
				}

				if (!jObjData.getString("teltype5").equals("0")
						&& !jObjData.getString("teltype5").equals("")) {
					mListTel.add(jObjData.getString("tel5"));
					mListTelType.add(strArrayTel[HalloUtil
							.string2int(jObjData.getString("teltype5")) - 1]);
				}
				// Row 1 is always visible. Each further filled slot shows its row, turns the
				// previous row's icon into close and raises intNumberTel, keeping the count in
				// step with the rows.
				for (int j = 0; j < mListTel.size(); j++) {
					switch (j) {
					case 0:
						tv_tel1.setText(mListTelType.get(j));
						et_tel1.setText(mListTel.get(j));
						break;
					case 1:
						tv_tel2.setText(mListTelType.get(j));
						et_tel2.setText(mListTel.get(j));
						ll_tel2.setVisibility(View.VISIBLE);
						iv_tel1.setImageResource(R.drawable.icon_close);
						intNumberTel++;
						break;
					case 2:
						tv_tel3.setText(mListTelType.get(j));
						et_tel3.setText(mListTel.get(j));
						ll_tel3.setVisibility(View.VISIBLE);
						iv_tel2.setImageResource(R.drawable.icon_close);
						intNumberTel++;
						break;
					case 3:
						tv_tel4.setText(mListTelType.get(j));
						et_tel4.setText(mListTel.get(j));
						ll_tel4.setVisibility(View.VISIBLE);
						iv_tel3.setImageResource(R.drawable.icon_close);
						intNumberTel++;
						break;
					case 4:
						tv_tel5.setText(mListTelType.get(j));
						et_tel5.setText(mListTel.get(j));
						ll_tel5.setVisibility(View.VISIBLE);
						iv_tel4.setImageResource(R.drawable.icon_close);
						intNumberTel++;
						break;
					default:
						break;
					}
				}
				List<String> mListMail = new ArrayList<String>();
				List<String> mListMailType = new ArrayList<String>();
				if (!jObjData.getString("emailtype1").equals("0")
						&& !jObjData.getString("emailtype1").equals("")) {
					mListMail.add(jObjData.getString("email1"));
					mListMailType.add(strArrayMail[HalloUtil
							.string2int(jObjData.getString("emailtype1")) - 1]);
				}

				if (!jObjData.getString("emailtype2").equals("0")
						&& !jObjData.getString("emailtype2").equals("")) {
					mListMail.add(jObjData.getString("email2"));
					mListMailType.add(strArrayMail[HalloUtil
							.string2int(jObjData.getString("emailtype2")) - 1]);
				}

				if (!jObjData.getString("emailtype3").equals("0")
						&& !jObjData.getString("emailtype3").equals("")) {
					mListMail.add(jObjData.getString("email3"));
					mListMailType.add(strArrayMail[HalloUtil
							.string2int(jObjData.getString("emailtype3")) - 1]);
				}

				if (!jObjData.getString("emailtype4").equals("0")
						&& !jObjData.getString("emailtype4").equals("")) {
					mListMail.add(jObjData.getString("email4"));
					mListMailType.add(strArrayMail[HalloUtil
							.string2int(jObjData.getString("emailtype4")) - 1]);
				}

				if (!jObjData.getString("emailtype5").equals("0")
						&& !jObjData.getString("emailtype5").equals("")) {
					mListMail.add(jObjData.getString("email5"));
					mListMailType.add(strArrayMail[HalloUtil
							.string2int(jObjData.getString("emailtype5")) - 1]);
				}

				for (int j = 0; j < mListMail.size(); j++) {
					switch (j) {
					case 0:
						tv_mail1.setText(mListMailType.get(j));
						et_mail1.setText(mListMail.get(j));
						break;
					case 1:
						tv_mail2.setText(mListMailType.get(j));
						et_mail2.setText(mListMail.get(j));
						ll_mail2.setVisibility(View.VISIBLE);
						iv_mail1.setImageResource(R.drawable.icon_close);
						intNumberMail++;
						break;
					case 2:
						tv_mail3.setText(mListMailType.get(j));
						et_mail3.setText(mListMail.get(j));
						ll_mail3.setVisibility(View.VISIBLE);
						iv_mail2.setImageResource(R.drawable.icon_close);
						intNumberMail++;
						break;
					case 3:
						tv_mail4.setText(mListMailType.get(j));
						et_mail4.setText(mListMail.get(j));
						ll_mail4.setVisibility(View.VISIBLE);
						iv_mail3.setImageResource(R.drawable.icon_close);
						intNumberMail++;
						break;
					case 4:
						tv_mail5.setText(mListMailType.get(j));
						et_mail5.setText(mListMail.get(j));
						ll_mail5.setVisibility(View.VISIBLE);
						iv_mail4.setImageResource(R.drawable.icon_close);
						intNumberMail++;
						break;
					default:
						break;
					}
				}

				// Social entries are read as a chain: a slot is shown only if every earlier slot
				// has a type. A gap stops the chain instead of packing later slots up as tel and
				// mail do.
				if (!jObjData.getString("societytype1").equals("0")
						&& !jObjData.getString("societytype1").equals("")) {
					tv_society1
							.setText(strArraySociety[HalloUtil
									.string2int(jObjData
											.getString("societytype1")) - 1]);
					et_society1.setText(jObjData.getString("society1"));

					if (!jObjData.getString("societytype2").equals("0")
							&& !jObjData.getString("societytype2").equals("")) {
						tv_society2
								.setText(strArraySociety[HalloUtil
										.string2int(jObjData
												.getString("societytype2")) - 1]);
						et_society2.setText(jObjData.getString("society2"));
						ll_society2.setVisibility(View.VISIBLE);
						iv_society1.setImageResource(R.drawable.icon_close);
						intNumberSociety++;

						if (!jObjData.getString("societytype3").equals("0")
								&& !jObjData.getString("societytype3").equals(
										"")) {
							tv_society3
									.setText(strArraySociety[HalloUtil
											.string2int(jObjData
													.getString("societytype3")) - 1]);
							et_society3.setText(jObjData.getString("society3"));
							ll_society3.setVisibility(View.VISIBLE);
							iv_society2.setImageResource(R.drawable.icon_close);
							intNumberSociety++;

							if (!jObjData.getString("societytype4").equals("0")
									&& !jObjData.getString("societytype4")
											.equals("")) {
								tv_society4
										.setText(strArraySociety[HalloUtil
												.string2int(jObjData
														.getString("societytype4")) - 1]);
								et_society4.setText(jObjData
										.getString("society4"));
								ll_society4.setVisibility(View.VISIBLE);
								iv_society3
										.setImageResource(R.drawable.icon_close);
								intNumberSociety++;

								if (!jObjData.getString("societytype5")
										.equals("0")
										&& !jObjData.getString("societytype5")
												.equals("")) {
									tv_society5
											.setText(strArraySociety[HalloUtil
													.string2int(jObjData
															.getString("societytype5")) - 1]);
									et_society5.setText(jObjData
											.getString("society5"));
									ll_society5.setVisibility(View.VISIBLE);
									iv_society4
											.setImageResource(R.drawable.icon_close);
									intNumberSociety++;
								}
							}
						}
					}
				}
				et_company.setText(jObjData.getString("comp_name"));
				et_department.setText(jObjData.getString("dept_name"));
				et_title.setText(jObjData.getString("job_title"));
				et_address.setText(jObjData.getString("address"));
				// These set the social text fields from the stored slots by position, after the
				// chained block above. The text of every slot is written whether or not its row
				// was shown.
				et_society1.setText(jObjData.getString("society1"));
				et_society2.setText(jObjData.getString("society2"));
				et_society3.setText(jObjData.getString("society3"));
				et_society4.setText(jObjData.getString("society4"));
				et_society5.setText(jObjData.getString("society5"));
				et_web.setText(jObjData.getString("weburl"));

				// Only category and remark stay editable here; the photo and all card fields are
				// locked. Empty rows are hidden, which depends on the fields having been filled
				// above.
				if (mEditRange == EDIT_RANGE_CATEGORY_REMARK) {
					iv_photo.setClickable(false);
					// 姓名
					et_name.setEnabled(false);
					iv_name_lock.setVisibility(View.VISIBLE);
					// 英文姓名
					et_en_name.setEnabled(false);
					iv_en_name_lock.setVisibility(View.VISIBLE);
					// 电话
					et_tel1.setEnabled(false);
					iv_tel1.setVisibility(View.GONE);
					iv_tel1_lock.setVisibility(View.VISIBLE);
					et_tel2.setEnabled(false);
					iv_tel2.setVisibility(View.GONE);
					iv_tel2_lock.setVisibility(View.VISIBLE);
					et_tel3.setEnabled(false);
					iv_tel3.setVisibility(View.GONE);
					iv_tel3_lock.setVisibility(View.VISIBLE);
					et_tel4.setEnabled(false);
					iv_tel4.setVisibility(View.GONE);
					iv_tel4_lock.setVisibility(View.VISIBLE);
					et_tel5.setEnabled(false);
					iv_tel5.setVisibility(View.GONE);
					iv_tel5_lock.setVisibility(View.VISIBLE);
					// 电子邮箱
					et_mail1.setEnabled(false);
					iv_mail1.setVisibility(View.GONE);
					iv_mail1_lock.setVisibility(View.VISIBLE);
					et_mail2.setEnabled(false);
					iv_mail2.setVisibility(View.GONE);
					iv_mail2_lock.setVisibility(View.VISIBLE);
					et_mail3.setEnabled(false);
					iv_mail3.setVisibility(View.GONE);
					iv_mail3_lock.setVisibility(View.VISIBLE);
					et_mail4.setEnabled(false);
					iv_mail4.setVisibility(View.GONE);
					iv_mail4_lock.setVisibility(View.VISIBLE);
					et_mail5.setEnabled(false);
					iv_mail5.setVisibility(View.GONE);
					iv_mail5_lock.setVisibility(View.VISIBLE);

					et_company.setEnabled(false);
					iv_company_lock.setVisibility(View.VISIBLE);
					et_department.setEnabled(false);
					iv_department_lock.setVisibility(View.VISIBLE);
					et_title.setEnabled(false);
					iv_title_lock.setVisibility(View.VISIBLE);
					et_address.setEnabled(false);
					iv_address_lock.setVisibility(View.VISIBLE);
					et_web.setEnabled(false);
					iv_web_lock.setVisibility(View.VISIBLE);
					et_society1.setEnabled(false);
					iv_society1.setVisibility(View.GONE);
					iv_society1_lock.setVisibility(View.VISIBLE);
					et_society2.setEnabled(false);
					iv_society2.setVisibility(View.GONE);
					iv_society2_lock.setVisibility(View.VISIBLE);
					et_society3.setEnabled(false);
					iv_society3.setVisibility(View.GONE);
					iv_society3_lock.setVisibility(View.VISIBLE);
					et_society4.setEnabled(false);
					iv_society4.setVisibility(View.GONE);
					iv_society4_lock.setVisibility(View.VISIBLE);
					et_society5.setEnabled(false);
					iv_society5.setVisibility(View.GONE);
					iv_society5_lock.setVisibility(View.VISIBLE);
					if (et_company.getText().toString().trim().length() == 0) {
						mCompanyLayout.setVisibility(View.GONE);
					}
					if (et_department.getText().toString().trim().length() == 0) {
						mDepartmentLayout.setVisibility(View.GONE);
					}
					if (et_title.getText().toString().trim().length() == 0) {
						mTitleLayout.setVisibility(View.GONE);
					}
					if (et_address.getText().toString().trim().length() == 0) {
						mAddressLayout.setVisibility(View.GONE);
					}
					if (et_web.getText().toString().trim().length() == 0) {
						mWebLayout.setVisibility(View.GONE);
					}
					if (et_society1.getText().toString().trim().length() == 0) {
						mSociety1.setVisibility(View.GONE);
					}
					if (et_society2.getText().toString().trim().length() == 0) {
						mSociety2.setVisibility(View.GONE);
					}
					if (et_society3.getText().toString().trim().length() == 0) {
						mSociety3.setVisibility(View.GONE);
					}
					if (et_society4.getText().toString().trim().length() == 0) {
						mSociety4.setVisibility(View.GONE);
					}
					if (et_society5.getText().toString().trim().length() == 0) {
						mSociety5.setVisibility(View.GONE);
					}
				} else if (mEditRange == EDIT_RANGE_PHOTO) {
					// 姓名
					et_name.setEnabled(false);
					iv_name_lock.setVisibility(View.VISIBLE);
					// 英文姓名
					et_en_name.setEnabled(false);
					iv_en_name_lock.setVisibility(View.VISIBLE);
					// 电话
					et_tel1.setEnabled(false);
					iv_tel1.setVisibility(View.GONE);
					iv_tel1_lock.setVisibility(View.VISIBLE);
					et_tel2.setEnabled(false);
					iv_tel2.setVisibility(View.GONE);
					iv_tel2_lock.setVisibility(View.VISIBLE);
					et_tel3.setEnabled(false);
					iv_tel3.setVisibility(View.GONE);
					iv_tel3_lock.setVisibility(View.VISIBLE);
					et_tel4.setEnabled(false);
					iv_tel4.setVisibility(View.GONE);
					iv_tel4_lock.setVisibility(View.VISIBLE);
					et_tel5.setEnabled(false);
					iv_tel5.setVisibility(View.GONE);
					iv_tel5_lock.setVisibility(View.VISIBLE);
					// 电子邮箱
					et_mail1.setEnabled(false);
					iv_mail1.setVisibility(View.GONE);
					iv_mail1_lock.setVisibility(View.VISIBLE);
					et_mail2.setEnabled(false);
					iv_mail2.setVisibility(View.GONE);
					iv_mail2_lock.setVisibility(View.VISIBLE);
					et_mail3.setEnabled(false);
					iv_mail3.setVisibility(View.GONE);
					iv_mail3_lock.setVisibility(View.VISIBLE);
					et_mail4.setEnabled(false);
					iv_mail4.setVisibility(View.GONE);
					iv_mail4_lock.setVisibility(View.VISIBLE);
					et_mail5.setEnabled(false);
					iv_mail5.setVisibility(View.GONE);
					iv_mail5_lock.setVisibility(View.VISIBLE);

					et_company.setEnabled(false);
					iv_company_lock.setVisibility(View.VISIBLE);
					et_department.setEnabled(false);
					iv_department_lock.setVisibility(View.VISIBLE);
					et_title.setEnabled(false);
					iv_title_lock.setVisibility(View.VISIBLE);
					et_address.setEnabled(false);
					iv_address_lock.setVisibility(View.VISIBLE);
					et_web.setEnabled(false);
					iv_web_lock.setVisibility(View.VISIBLE);
					et_society1.setEnabled(false);
					iv_society1.setVisibility(View.GONE);
					iv_society1_lock.setVisibility(View.VISIBLE);
					et_society2.setEnabled(false);
					iv_society2.setVisibility(View.GONE);
					iv_society2_lock.setVisibility(View.VISIBLE);
					et_society3.setEnabled(false);
					iv_society3.setVisibility(View.GONE);
					iv_society3_lock.setVisibility(View.VISIBLE);
					et_society4.setEnabled(false);
					iv_society4.setVisibility(View.GONE);
					iv_society4_lock.setVisibility(View.VISIBLE);
					et_society5.setEnabled(false);
					iv_society5.setVisibility(View.GONE);
					iv_society5_lock.setVisibility(View.VISIBLE);
					// 类别
					tv_category.setClickable(false);
					iv_category_lock.setVisibility(View.VISIBLE);
					// 备注
					et_remark.setEnabled(false);
					iv_remark_lock.setVisibility(View.VISIBLE);
					if (et_company.getText().toString().trim().length() == 0) {
						mCompanyLayout.setVisibility(View.GONE);
					}
					if (et_department.getText().toString().trim().length() == 0) {
						mDepartmentLayout.setVisibility(View.GONE);
					}
					if (et_title.getText().toString().trim().length() == 0) {
						mTitleLayout.setVisibility(View.GONE);
					}
					if (et_address.getText().toString().trim().length() == 0) {
						mAddressLayout.setVisibility(View.GONE);
					}
					if (et_web.getText().toString().trim().length() == 0) {
						mWebLayout.setVisibility(View.GONE);
					}
					if (et_society1.getText().toString().trim().length() == 0) {
						mSociety1.setVisibility(View.GONE);
					}
					if (et_society2.getText().toString().trim().length() == 0) {
						mSociety2.setVisibility(View.GONE);
					}
					if (et_society3.getText().toString().trim().length() == 0) {
						mSociety3.setVisibility(View.GONE);
					}
					if (et_society4.getText().toString().trim().length() == 0) {
						mSociety4.setVisibility(View.GONE);
					}
					if (et_society5.getText().toString().trim().length() == 0) {
						mSociety5.setVisibility(View.GONE);
					}
					if (tv_category.getText().toString().trim().length() == 0) {
						mCategoryLayout.setVisibility(View.GONE);
					}
					if (et_remark.getText().toString().trim().length() == 0) {
						mRemarkLayout.setVisibility(View.GONE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binds the views, builds the category lists, fills the remark and hides category and remark
	 * for the own card.
	 */
	private void findView() {
		aq = new AQuery(this);
		mCompanyLayout = (LinearLayout) findViewById(R.id.layout1);
		mDepartmentLayout = (LinearLayout) findViewById(R.id.layout2);
		mTitleLayout = (LinearLayout) findViewById(R.id.layout3);
		mAddressLayout = (LinearLayout) findViewById(R.id.layout4);
		mWebLayout = (LinearLayout) findViewById(R.id.layout5);
		// mSociety2 to mSociety5 look up the same ids as ll_society2 to ll_society5 below, so both
		// names refer to the same rows.
		mSociety1 = (LinearLayout) findViewById(R.id.ll_society1);
		mSociety2 = (LinearLayout) findViewById(R.id.ll_society2);
		mSociety3 = (LinearLayout) findViewById(R.id.ll_society3);
		mSociety4 = (LinearLayout) findViewById(R.id.ll_society4);
		mSociety5 = (LinearLayout) findViewById(R.id.ll_society5);
		mCategoryLayout = (LinearLayout) findViewById(R.id.ll_category);
		mRemarkLayout = (LinearLayout) findViewById(R.id.ll_remark);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		iv_photo.setOnClickListener(this);

		// Index 0 of both lists is always the no-category entry with caid "0", so positions in
		// listCategoryName and listCaid line up and 0 means no category. Stored categories named
		// like the all_cards_2 or no_category strings are left out.
		listCategoryName = new ArrayList<String>();
		listCaid = new ArrayList<String>();
		listCategoryName.add(getString(R.string.no_category));
		listCaid.add("0");
		// If the stored category JSON fails partway, only the entries read before the failure are
		// kept.
		try {
			JSONArray jArr = new JSONArray(HalloSP.getCategory(this));
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				if (!jObj.getString("category_name").equals(
						getString(R.string.all_cards_2))
						&& !jObj.getString("category_name").equals(
								getString(R.string.no_category))) {
					listCategoryName.add(jObj.getString("category_name"));
					listCaid.add(jObj.getString("caid"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);

		et_name = (EditText) findViewById(R.id.et_name);
		et_en_name = (EditText) findViewById(R.id.et_en_name);
		et_tel1 = (EditText) findViewById(R.id.et_tel1);
		et_tel2 = (EditText) findViewById(R.id.et_tel2);
		et_tel3 = (EditText) findViewById(R.id.et_tel3);
		et_tel4 = (EditText) findViewById(R.id.et_tel4);
		et_tel5 = (EditText) findViewById(R.id.et_tel5);

		et_mail1 = (EditText) findViewById(R.id.et_mail1);
		et_mail2 = (EditText) findViewById(R.id.et_mail2);
		et_mail3 = (EditText) findViewById(R.id.et_mail3);
		et_mail4 = (EditText) findViewById(R.id.et_mail4);
		et_mail5 = (EditText) findViewById(R.id.et_mail5);

		et_company = (EditText) findViewById(R.id.et_company);
		et_department = (EditText) findViewById(R.id.et_department);
		et_title = (EditText) findViewById(R.id.et_title);
		et_address = (EditText) findViewById(R.id.et_address);
		et_web = (EditText) findViewById(R.id.et_web);

		et_society1 = (EditText) findViewById(R.id.et_society1);
		et_society2 = (EditText) findViewById(R.id.et_society2);
		et_society3 = (EditText) findViewById(R.id.et_society3);
		et_society4 = (EditText) findViewById(R.id.et_society4);
		et_society5 = (EditText) findViewById(R.id.et_society5);

		iv_tel1 = (ImageView) findViewById(R.id.iv_tel1);
		iv_tel2 = (ImageView) findViewById(R.id.iv_tel2);
		iv_tel3 = (ImageView) findViewById(R.id.iv_tel3);
		iv_tel4 = (ImageView) findViewById(R.id.iv_tel4);
		iv_tel5 = (ImageView) findViewById(R.id.iv_tel5);
		iv_tel1.setOnClickListener(this);
		iv_tel2.setOnClickListener(this);
		iv_tel3.setOnClickListener(this);
		iv_tel4.setOnClickListener(this);
		iv_tel5.setOnClickListener(this);
		ll_tel2 = (LinearLayout) findViewById(R.id.ll_tel2);
		ll_tel3 = (LinearLayout) findViewById(R.id.ll_tel3);
		ll_tel4 = (LinearLayout) findViewById(R.id.ll_tel4);
		ll_tel5 = (LinearLayout) findViewById(R.id.ll_tel5);
		ll_tel2.setOnClickListener(this);
		ll_tel3.setOnClickListener(this);
		ll_tel4.setOnClickListener(this);
		ll_tel5.setOnClickListener(this);

		iv_mail1 = (ImageView) findViewById(R.id.iv_mail1);
		iv_mail2 = (ImageView) findViewById(R.id.iv_mail2);
		iv_mail3 = (ImageView) findViewById(R.id.iv_mail3);
		iv_mail4 = (ImageView) findViewById(R.id.iv_mail4);
		iv_mail5 = (ImageView) findViewById(R.id.iv_mail5);
		iv_mail1.setOnClickListener(this);
		iv_mail2.setOnClickListener(this);
		iv_mail3.setOnClickListener(this);
		iv_mail4.setOnClickListener(this);
		iv_mail5.setOnClickListener(this);
		ll_mail2 = (LinearLayout) findViewById(R.id.ll_mail2);
		ll_mail3 = (LinearLayout) findViewById(R.id.ll_mail3);
		ll_mail4 = (LinearLayout) findViewById(R.id.ll_mail4);
		ll_mail5 = (LinearLayout) findViewById(R.id.ll_mail5);
		ll_mail2.setOnClickListener(this);
		ll_mail3.setOnClickListener(this);
		ll_mail4.setOnClickListener(this);
		ll_mail5.setOnClickListener(this);

		iv_society1 = (ImageView) findViewById(R.id.iv_society1);
		iv_society2 = (ImageView) findViewById(R.id.iv_society2);
		iv_society3 = (ImageView) findViewById(R.id.iv_society3);
		iv_society4 = (ImageView) findViewById(R.id.iv_society4);
		iv_society5 = (ImageView) findViewById(R.id.iv_society5);
		iv_society1.setOnClickListener(this);
		iv_society2.setOnClickListener(this);
		iv_society3.setOnClickListener(this);
		iv_society4.setOnClickListener(this);
		iv_society5.setOnClickListener(this);
		ll_society2 = (LinearLayout) findViewById(R.id.ll_society2);
		ll_society3 = (LinearLayout) findViewById(R.id.ll_society3);
		ll_society4 = (LinearLayout) findViewById(R.id.ll_society4);
		ll_society5 = (LinearLayout) findViewById(R.id.ll_society5);
		ll_society2.setOnClickListener(this);
		ll_society3.setOnClickListener(this);
		ll_society4.setOnClickListener(this);
		ll_society5.setOnClickListener(this);

		tv_tel1 = (TextView) findViewById(R.id.tv_tel1);
		tv_tel2 = (TextView) findViewById(R.id.tv_tel2);
		tv_tel3 = (TextView) findViewById(R.id.tv_tel3);
		tv_tel4 = (TextView) findViewById(R.id.tv_tel4);
		tv_tel5 = (TextView) findViewById(R.id.tv_tel5);

		tv_mail1 = (TextView) findViewById(R.id.tv_mail1);
		tv_mail2 = (TextView) findViewById(R.id.tv_mail2);
		tv_mail3 = (TextView) findViewById(R.id.tv_mail3);
		tv_mail4 = (TextView) findViewById(R.id.tv_mail4);
		tv_mail5 = (TextView) findViewById(R.id.tv_mail5);

		tv_society1 = (TextView) findViewById(R.id.tv_society1);
		tv_society2 = (TextView) findViewById(R.id.tv_society2);
		tv_society3 = (TextView) findViewById(R.id.tv_society3);
		tv_society4 = (TextView) findViewById(R.id.tv_society4);
		tv_society5 = (TextView) findViewById(R.id.tv_society5);

		tv_category = (TextView) findViewById(R.id.tv_category);
		tv_category.setOnClickListener(this);

		ll_category_remark = (LinearLayout) findViewById(R.id.ll_category_remark);

		et_remark = (EditText) findViewById(R.id.et_remark);
		// strRemark comes from the intent, which onCreate reads before calling findView.
		if (strRemark != null) {
			et_remark.setText(strRemark);
		}
		if (isMyCard) {
			ll_category_remark.setVisibility(View.GONE);
		}
		// 字段图标
		iv_name_lock = (ImageView) findViewById(R.id.iv_name_lock);
		iv_en_name_lock = (ImageView) findViewById(R.id.iv_en_name_lock);

		iv_tel1_lock = (ImageView) findViewById(R.id.iv_tel1_lock);
		iv_tel2_lock = (ImageView) findViewById(R.id.iv_tel2_lock);
		iv_tel3_lock = (ImageView) findViewById(R.id.iv_tel3_lock);
		iv_tel4_lock = (ImageView) findViewById(R.id.iv_tel4_lock);
		iv_tel5_lock = (ImageView) findViewById(R.id.iv_tel5_lock);

		iv_mail1_lock = (ImageView) findViewById(R.id.iv_mail1_lock);
		iv_mail2_lock = (ImageView) findViewById(R.id.iv_mail2_lock);
		iv_mail3_lock = (ImageView) findViewById(R.id.iv_mail3_lock);
		iv_mail4_lock = (ImageView) findViewById(R.id.iv_mail4_lock);
		iv_mail5_lock = (ImageView) findViewById(R.id.iv_mail5_lock);

		iv_company_lock = (ImageView) findViewById(R.id.iv_company_lock);
		iv_department_lock = (ImageView) findViewById(R.id.iv_department_lock);
		iv_title_lock = (ImageView) findViewById(R.id.iv_title_lock);
		iv_address_lock = (ImageView) findViewById(R.id.iv_address_lock);
		iv_web_lock = (ImageView) findViewById(R.id.iv_web_lock);
		iv_society1_lock = (ImageView) findViewById(R.id.iv_society1_lock);
		iv_society2_lock = (ImageView) findViewById(R.id.iv_society2_lock);
		iv_society3_lock = (ImageView) findViewById(R.id.iv_society3_lock);
		iv_society4_lock = (ImageView) findViewById(R.id.iv_society4_lock);
		iv_society5_lock = (ImageView) findViewById(R.id.iv_society5_lock);
		iv_category_lock = (ImageView) findViewById(R.id.iv_category_lock);
		iv_remark_lock = (ImageView) findViewById(R.id.iv_remark_lock);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_card, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		// Saving takes one of three paths. On an existing card with a changed photo, the photo is
		// uploaded first and the upload's success starts CardPutTask. For another person's
		// card of type "1" or "2", only the remark and category are sent, not the card fields.
		// Otherwise CardPutTask saves the card directly.
		case R.id.action_check:
			if (checkInput()) {
				if (isChangeHead && isEdit) {
					if (mUploadMugShotTask != null)
						mUploadMugShotTask.cancel(true);
					mUploadMugShotTask = new UploadMugShotTask();
					mUploadMugShotTask.execute();
				} else {
					if (!isMyCard
							&& (mCardType.equals("1") || mCardType.equals("2"))) {
						if (mRemarkTask != null)
							mRemarkTask.cancel(true);
						mRemarkTask = new RemarkTask();
						mRemarkTask.execute();
						// Runs alongside RemarkTask. Only RemarkTask closes the screen; this task
						// just sets RESULT_OK on success.
						mChangeCategoryTask = new ChangeCategoryTask();
						mChangeCategoryTask.execute();
					} else {
						if (mCardPutTask != null)
							mCardPutTask.cancel(true);
						mCardPutTask = new CardPutTask();
						mCardPutTask.execute();
					}
				}
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_photo:
			setPhoto();
			break;
		case R.id.iv_tel1:
			clickTelBtn(1);
			break;
		case R.id.iv_tel2:
			clickTelBtn(2);
			break;
		case R.id.iv_tel3:
			clickTelBtn(3);
			break;
		case R.id.iv_tel4:
			clickTelBtn(4);
			break;
		case R.id.iv_tel5:
			clickTelBtn(5);
			break;
		case R.id.iv_mail1:
			clickMailBtn(1);
			break;
		case R.id.iv_mail2:
			clickMailBtn(2);
			break;
		case R.id.iv_mail3:
			clickMailBtn(3);
			break;
		case R.id.iv_mail4:
			clickMailBtn(4);
			break;
		case R.id.iv_mail5:
			clickMailBtn(5);
			break;
		case R.id.iv_society1:
			clickSocietyBtn(1);
			break;
		case R.id.iv_society2:
			clickSocietyBtn(2);
			break;
		case R.id.iv_society3:
			clickSocietyBtn(3);
			break;
		case R.id.iv_society4:
			clickSocietyBtn(4);
			break;
		case R.id.iv_society5:
			clickSocietyBtn(5);
			break;
		case R.id.tv_category:
			showCategorySelect();
			break;
		default:
			break;
		}
	}

	private void setPhoto() {
		String[] strArrayPhoto = { getString(R.string.choose_photo),
				getString(R.string.camera_photo), getString(R.string.delete),
				getString(R.string.cancel) };
		AlertDialog.Builder builder = new AlertDialog.Builder(AddCardActivity.this);
		// Positions follow strArrayPhoto: 0 gallery, 1 camera, 2 delete, 3 cancel.
		builder.setItems(strArrayPhoto, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					setTempPhotoName();
					openGallery();
					break;
				case 1:
					setTempPhotoName();
					takePicture();
					break;
				case 2:
					deletePhoto();
					break;
				case 3:
					dialog.cancel();
					break;
				default:
					break;
				}
			}
		});
		builder.show();
	}

	/**
	 * Marks the head as changed with an empty image. Saving an existing card then uploads an empty
	 * img, and a new card is sent with an empty cardshead.
	 */
	private void deletePhoto() {
		isChangeHead = true;
		strCardshead = "";
		aq.id(iv_photo).image(android.R.color.transparent);
	}

	private void clickTelBtn(int number) {
		// A number equal to intNumberTel means the button on the last visible row was pressed,
		// which adds a row below it. Any other button removes its own row. With five rows shown,
		// the last button instead clears and hides row 5.
		if (number == intNumberTel) {
			if (number < 5) {
				showTelSelect(number);
			} else {
				et_tel5.setText("");
				iv_tel4.setImageResource(R.drawable.icon_add);
				ll_tel5.setVisibility(View.GONE);
				intNumberTel--;
			}
		} else {
			// 后面的条目依次上移
			switch (number) {
			// Cases fall through on purpose. Removing row n copies every later row up by one, so
			// removing row 2 copies 3 into 2, 4 into 3 and 5 into 4. Only case 4 breaks, because
			// row 5 has nothing after it.
			case 1:
				et_tel1.setText(et_tel2.getText().toString());
				tv_tel1.setText(tv_tel2.getText().toString());
			case 2:
				et_tel2.setText(et_tel3.getText().toString());
				tv_tel2.setText(tv_tel3.getText().toString());
			case 3:
				et_tel3.setText(et_tel4.getText().toString());
				tv_tel3.setText(tv_tel4.getText().toString());
			case 4:
				et_tel4.setText(et_tel5.getText().toString());
				tv_tel4.setText(tv_tel5.getText().toString());
				break;
			default:
				break;
			}
			// After the shift, the last visible row holds a copy of the row before it. delTelView
			// clears and hides that row, which it picks by intNumberTel, and lowers the count.
			// With four rows and row 2 removed, row 4 is cleared, ll_tel4 is hidden and the count
			// drops to 3.
			delTelView();
		}
	}

	private void delTelView() {
		switch (intNumberTel) {
		case 2:
			et_tel2.setText("");
			iv_tel1.setImageResource(R.drawable.icon_add);
			ll_tel2.setVisibility(View.GONE);
			break;
		case 3:
			et_tel3.setText("");
			iv_tel2.setImageResource(R.drawable.icon_add);
			ll_tel3.setVisibility(View.GONE);
			break;
		case 4:
			et_tel4.setText("");
			iv_tel3.setImageResource(R.drawable.icon_add);
			ll_tel4.setVisibility(View.GONE);
			break;
		case 5:
			et_tel5.setText("");
			iv_tel4.setImageResource(R.drawable.icon_add);
			ll_tel5.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		intNumberTel--;
	}

	/**
	 * Preselects the first type. On OK the count goes up, the row after number is shown empty with
	 * the chosen label, and the button of row number turns to close.
	 */
	private void showTelSelect(final int number) {
		new AlertDialog.Builder(this)
				.setSingleChoiceItems(strArrayTel, 0, null)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								int selectedPosition = ((AlertDialog) dialog)
										.getListView()
										.getCheckedItemPosition();
								intNumberTel++;
								switch (number) {
								case 1:
									iv_tel1.setImageResource(R.drawable.icon_close);
									ll_tel2.setVisibility(View.VISIBLE);
									et_tel2.setText("");
									tv_tel2.setText(strArrayTel[selectedPosition]);
									break;
								case 2:
									iv_tel2.setImageResource(R.drawable.icon_close);
									ll_tel3.setVisibility(View.VISIBLE);
									et_tel3.setText("");
									tv_tel3.setText(strArrayTel[selectedPosition]);
									break;
								case 3:
									iv_tel3.setImageResource(R.drawable.icon_close);
									ll_tel4.setVisibility(View.VISIBLE);
									et_tel4.setText("");
									tv_tel4.setText(strArrayTel[selectedPosition]);
									break;
								case 4:
									iv_tel4.setImageResource(R.drawable.icon_close);
									ll_tel5.setVisibility(View.VISIBLE);
									et_tel5.setText("");
									tv_tel5.setText(strArrayTel[selectedPosition]);
									break;
								default:
									break;
								}
							}
						}).show();
	}

	/**
	 * Same add and remove rules as clickTelBtn, for the mail rows.
	 */
	private void clickMailBtn(int number) {
		if (number == intNumberMail) {
			if (number < 5) {
				showMailSelect(number);
			} else {
				et_mail5.setText("");
				iv_mail4.setImageResource(R.drawable.icon_add);
				ll_mail5.setVisibility(View.GONE);
				intNumberMail--;
			}
		} else {
			// 后面的条目依次上移
			switch (number) {
			// Falls through like the phone rows: removing row n copies each later mail row up by
			// one.
			case 1:
				et_mail1.setText(et_mail2.getText().toString());
				tv_mail1.setText(tv_mail2.getText().toString());
			case 2:
				et_mail2.setText(et_mail3.getText().toString());
				tv_mail2.setText(tv_mail3.getText().toString());
			case 3:
				et_mail3.setText(et_mail4.getText().toString());
				tv_mail3.setText(tv_mail4.getText().toString());
			case 4:
				et_mail4.setText(et_mail5.getText().toString());
				tv_mail4.setText(tv_mail5.getText().toString());
				break;
			default:
				break;
			}
			delMailView();
		}
	}

	private void delMailView() {
		switch (intNumberMail) {
		case 2:
			et_mail2.setText("");
			iv_mail1.setImageResource(R.drawable.icon_add);
			ll_mail2.setVisibility(View.GONE);
			break;
		case 3:
			et_mail3.setText("");
			iv_mail2.setImageResource(R.drawable.icon_add);
			ll_mail3.setVisibility(View.GONE);
			break;
		case 4:
			et_mail4.setText("");
			iv_mail3.setImageResource(R.drawable.icon_add);
			ll_mail4.setVisibility(View.GONE);
			break;
		case 5:
			et_mail5.setText("");
			iv_mail4.setImageResource(R.drawable.icon_add);
			ll_mail5.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		intNumberMail--;
	}

	/**
	 * Same add-row dialog for the mail group.
	 */
	private void showMailSelect(final int number) {
		new AlertDialog.Builder(this)
				.setSingleChoiceItems(strArrayMail, 0, null)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								int selectedPosition = ((AlertDialog) dialog)
										.getListView()
										.getCheckedItemPosition();
								intNumberMail++;
								switch (number) {
								case 1:
									iv_mail1.setImageResource(R.drawable.icon_close);
									ll_mail2.setVisibility(View.VISIBLE);
									et_mail2.setText("");
									tv_mail2.setText(strArrayMail[selectedPosition]);
									break;
								case 2:
									iv_mail2.setImageResource(R.drawable.icon_close);
									ll_mail3.setVisibility(View.VISIBLE);
									et_mail3.setText("");
									tv_mail3.setText(strArrayMail[selectedPosition]);
									break;
								case 3:
									iv_mail3.setImageResource(R.drawable.icon_close);
									ll_mail4.setVisibility(View.VISIBLE);
									et_mail4.setText("");
									tv_mail4.setText(strArrayMail[selectedPosition]);
									break;
								case 4:
									iv_mail4.setImageResource(R.drawable.icon_close);
									ll_mail5.setVisibility(View.VISIBLE);
									et_mail5.setText("");
									tv_mail5.setText(strArrayMail[selectedPosition]);
									break;
								default:
									break;
								}
							}
						}).show();
	}

	/**
	 * Same add and remove rules as clickTelBtn, for the social rows.
	 */
	private void clickSocietyBtn(int number) {
		if (number == intNumberSociety) {
			if (number < 5) {
				showSocietySelect(number);
			} else {
				et_society5.setText("");
				iv_society4.setImageResource(R.drawable.icon_add);
				ll_society5.setVisibility(View.GONE);
				intNumberSociety--;
			}
		} else {
			// 后面的条目依次上移
			switch (number) {
			// Falls through like the phone rows: removing row n copies each later social row up by
			// one.
			case 1:
				et_society1.setText(et_society2.getText().toString());
				tv_society1.setText(tv_society2.getText().toString());
			case 2:
				et_society2.setText(et_society3.getText().toString());
				tv_society2.setText(tv_society3.getText().toString());
			case 3:
				et_society3.setText(et_society4.getText().toString());
				tv_society3.setText(tv_society4.getText().toString());
			case 4:
				et_society4.setText(et_society5.getText().toString());
				tv_society4.setText(tv_society5.getText().toString());
				break;
			default:
				break;
			}
			delSocietyView();
		}
	}

	private void delSocietyView() {
		switch (intNumberSociety) {
		case 2:
			et_society2.setText("");
			iv_society1.setImageResource(R.drawable.icon_add);
			ll_society2.setVisibility(View.GONE);
			break;
		case 3:
			et_society3.setText("");
			iv_society2.setImageResource(R.drawable.icon_add);
			ll_society3.setVisibility(View.GONE);
			break;
		case 4:
			et_society4.setText("");
			iv_society3.setImageResource(R.drawable.icon_add);
			ll_society4.setVisibility(View.GONE);
			break;
		case 5:
			et_society5.setText("");
			iv_society4.setImageResource(R.drawable.icon_add);
			ll_society5.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		intNumberSociety--;
	}

	/**
	 * Same add-row dialog for the social group.
	 */
	private void showSocietySelect(final int number) {
		new AlertDialog.Builder(this)
				.setSingleChoiceItems(strArraySociety, 0, null)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								int selectedPosition = ((AlertDialog) dialog)
										.getListView()
										.getCheckedItemPosition();
								intNumberSociety++;
								switch (number) {
								case 1:
									iv_society1.setImageResource(R.drawable.icon_close);
									ll_society2.setVisibility(View.VISIBLE);
									et_society2.setText("");
									tv_society2.setText(strArraySociety[selectedPosition]);
									break;
								case 2:
									iv_society2.setImageResource(R.drawable.icon_close);
									ll_society3.setVisibility(View.VISIBLE);
									et_society3.setText("");
									tv_society3.setText(strArraySociety[selectedPosition]);
									break;
								case 3:
									iv_society3.setImageResource(R.drawable.icon_close);
									ll_society4.setVisibility(View.VISIBLE);
									et_society4.setText("");
									tv_society4.setText(strArraySociety[selectedPosition]);
									break;
								case 4:
									iv_society4.setImageResource(R.drawable.icon_close);
									ll_society5.setVisibility(View.VISIBLE);
									et_society5.setText("");
									tv_society5.setText(strArraySociety[selectedPosition]);
									break;
								default:
									break;
								}
							}
						}).show();
	}

	/**
	 * Maps the chosen label back to its 1-based type code, the inverse of the lookup in onCreate:
	 * a label equal to strArrayMail[1] gives "2". An empty field gives "0" whatever its label, and
	 * only the first three labels are matched.
	 */
	private String getEmailType(TextView tv, EditText et) {
		String type = "0";
		if (!et.getText().toString().equals("")) {
			if (tv.getText().toString().equals(strArrayMail[0])) {
				type = "1";
			} else if (tv.getText().toString().equals(strArrayMail[1])) {
				type = "2";
			} else if (tv.getText().toString().equals(strArrayMail[2])) {
				type = "3";
			}
		}
		return type;
	}

	/**
	 * Same mapping for phones over the first four labels. An empty field or any other label gives
	 * "0".
	 */
	private String getTelType(TextView tv, EditText et) {
		String type = "0";
		if (!et.getText().toString().equals("")) {
			if (tv.getText().toString().equals(strArrayTel[0])) {
				type = "1";
			} else if (tv.getText().toString().equals(strArrayTel[1])) {
				type = "2";
			} else if (tv.getText().toString().equals(strArrayTel[2])) {
				type = "3";
			} else if (tv.getText().toString().equals(strArrayTel[3])) {
				type = "4";
			}
		}
		return type;
	}

	/**
	 * Same mapping for social entries over the first five labels.
	 */
	private String getSocietyType(TextView tv, EditText et) {
		String type = "0";
		if (!et.getText().toString().equals("")) {
			if (tv.getText().toString().equals(strArraySociety[0])) {
				type = "1";
			} else if (tv.getText().toString().equals(strArraySociety[1])) {
				type = "2";
			} else if (tv.getText().toString().equals(strArraySociety[2])) {
				type = "3";
			} else if (tv.getText().toString().equals(strArraySociety[3])) {
				type = "4";
			} else if (tv.getText().toString().equals(strArraySociety[4])) {
				type = "5";
			}
		}
		return type;
	}

	/**
	 * Saves all card fields in one request, to MYCARD_PUT for the own card and CARD_PUT otherwise.
	 * caid is left out for the own card.
	 */
	private class CardPutTask extends AsyncTask<Void, Void, Void> {
		String buffer;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (rl_progressBar != null) {
				rl_progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("token", HalloSP.getToken(AddCardActivity.this));
				JSONObject jObjData = new JSONObject();
				jObjData.put("cid", strCid);
				if (!isMyCard) {
					jObjData.put("caid", strCaid);
				}
				jObjData.put("type", mCardType);
				jObjData.put("name_ch", et_name.getText().toString());
				jObjData.put("name_en", et_en_name.getText().toString());
				jObjData.put("job_title", et_title.getText().toString());
				jObjData.put("comp_name", et_company.getText().toString());
				jObjData.put("dept_name", et_department.getText().toString());
				// invoice and the telext fields are always sent empty; the form has no inputs for
				// them.
				jObjData.put("invoice", "");
				jObjData.put("address", et_address.getText().toString());
				jObjData.put("weburl", et_web.getText().toString());

				jObjData.put("email1", et_mail1.getText().toString());
				jObjData.put("email2", et_mail2.getText().toString());
				jObjData.put("email3", et_mail3.getText().toString());
				jObjData.put("email4", et_mail4.getText().toString());
				jObjData.put("email5", et_mail5.getText().toString());

				jObjData.put("emailtype1",
						getEmailType(tv_mail1, et_mail1));
				jObjData.put("emailtype2",
						getEmailType(tv_mail2, et_mail2));
				jObjData.put("emailtype3",
						getEmailType(tv_mail3, et_mail3));
				jObjData.put("emailtype4",
						getEmailType(tv_mail4, et_mail4));
				jObjData.put("emailtype5",
						getEmailType(tv_mail5, et_mail5));

				jObjData.put("tel1", et_tel1.getText().toString());
				jObjData.put("tel2", et_tel2.getText().toString());
				jObjData.put("tel3", et_tel3.getText().toString());
				jObjData.put("tel4", et_tel4.getText().toString());
				jObjData.put("tel5", et_tel5.getText().toString());

				jObjData.put("telext1", "");
				jObjData.put("telext2", "");
				jObjData.put("telext3", "");
				jObjData.put("telext4", "");
				jObjData.put("telext5", "");

				jObjData.put("teltype1",
						getTelType(tv_tel1, et_tel1));
				jObjData.put("teltype2",
						getTelType(tv_tel2, et_tel2));
				jObjData.put("teltype3",
						getTelType(tv_tel3, et_tel3));
				jObjData.put("teltype4",
						getTelType(tv_tel4, et_tel4));
				jObjData.put("teltype5",
						getTelType(tv_tel5, et_tel5));

				jObjData.put("society1", et_society1.getText().toString());
				jObjData.put("society2", et_society2.getText().toString());
				jObjData.put("society3", et_society3.getText().toString());
				jObjData.put("society4", et_society4.getText().toString());
				jObjData.put("society5", et_society5.getText().toString());

				jObjData.put("societytype1",
						getSocietyType(tv_society1, et_society1));
				jObjData.put("societytype2",
						getSocietyType(tv_society2, et_society2));
				jObjData.put("societytype3",
						getSocietyType(tv_society3, et_society3));
				jObjData.put("societytype4",
						getSocietyType(tv_society4, et_society4));
				jObjData.put("societytype5",
						getSocietyType(tv_society5, et_society5));

				// A new card carries its photo inside this request. An existing card has its photo
				// sent beforehand by UploadMugShotTask, so it is not repeated here.
				if (isChangeHead && !isEdit) {
					jObjData.put("cardshead", strCardshead);
				}

				JSONArray jArrData = new JSONArray();
				jArrData.put(jObjData);
				jObject.put("data", jArrData);
				jObject.put("lang", HalloSP.getLang(AddCardActivity.this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// If building the JSON threw, the request is still sent with whatever was put before
			// the failure.
			if (isMyCard) {
				buffer = HalloUtil.getPostFromGateway(HalloAPI.MYCARD_PUT,
						jObject.toString());
			} else {
				buffer = HalloUtil.getPostFromGateway(HalloAPI.CARD_PUT,
						jObject.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (rl_progressBar != null) {
				rl_progressBar.setVisibility(View.GONE);
			}
			// A null reply only hides the progress bar. The screen stays open with its input.
			if (buffer != null) {
				try {
					JSONObject jObject = new JSONObject(buffer);
					// Syscode "100" is treated as success. Any other code shows Sysmsg and keeps
					// the screen open.
					if (jObject.getString("Syscode").equals("100")) {
						// When the remark differs from the one passed in, the cid returned by the
						// server is kept so RemarkTask can attach the note, and RemarkTask then
						// closes the screen. Otherwise the screen closes here.
						if (!isMyCard && (isRemarkChange())) {
							strCid = jObject.getString("cid");
							HalloUtil.cancelTask(mRemarkTask);
							mRemarkTask = new RemarkTask();
							mRemarkTask.execute();
						} else {
							setResult(RESULT_OK);
							finish();
							if (isEdit) {
								ToastUtil.showToast(AddCardActivity.this,
										getString(R.string.change_ok));
							} else {
								ToastUtil.showToast(AddCardActivity.this,
										getString(R.string.add_ok));
							}
						}
					} else {
						ToastUtil.showToast(AddCardActivity.this,
								jObject.getString("Sysmsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Preselects the current category. Choosing index 0 sets caid "0" and leaves the label empty.
	 */
	private void showCategorySelect() {
		String[] strarray = listCategoryName
				.toArray(new String[0]);
		new AlertDialog.Builder(this)
				.setSingleChoiceItems(strarray, intCaidNow, null)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								intCaidNow = ((AlertDialog) dialog)
										.getListView()
										.getCheckedItemPosition();
								strCaid = listCaid.get(intCaidNow);
								if (intCaidNow == 0) {
									tv_category.setText("");
								} else {
									tv_category.setText(listCategoryName
											.get(intCaidNow));
								}
							}
						}).show();
	}

	/**
	 * A card needs a name and at least one phone or mail field, any of rows 1 to 5. A toast names
	 * what is missing, and false stops the save.
	 */
	private boolean checkInput() {
		boolean isValid = false;
		if (et_name.getText().length() > 0) {
			if (isHasTel() || isHasMail()) {
				isValid = true;
			} else {
				ToastUtil.showToast(AddCardActivity.this,
						getString(R.string.need_tel_mail));
			}
		} else {
			ToastUtil.showToast(AddCardActivity.this,
					getString(R.string.need_name));
		}
		return isValid;
	}

	private boolean isHasTel() {
		boolean is = false;
		if (et_tel1.getText().length() > 0 || et_tel2.getText().length() > 0
				|| et_tel3.getText().length() > 0 || et_tel4.getText().length() > 0
				|| et_tel5.getText().length() > 0) {
			is = true;
		}
		return is;
	}

	private boolean isHasMail() {
		boolean is = false;
		if (et_mail1.getText().length() > 0 || et_mail2.getText().length() > 0
				|| et_mail3.getText().length() > 0 || et_mail4.getText().length() > 0
				|| et_mail5.getText().length() > 0) {
			is = true;
		}
		return is;
	}

	/**
	 * Compared with the remark passed in the intent, or "" when none was passed, so any non-empty
	 * remark on a new card counts as changed.
	 */
	private boolean isRemarkChange() {
		return !et_remark.getText().toString().equals(strRemark);
	}

	/**
	 * cancel(true) keeps onPostExecute of a cancelled task from running after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCardPutTask != null)
			mCardPutTask.cancel(true);
		if (mUploadMugShotTask != null)
			mUploadMugShotTask.cancel(true);
		HalloUtil.cancelTask(mRemarkTask);
	}

	/**
	 * Sends the new image for strCid. On success it starts CardPutTask to save the card
	 * fields, which then closes the screen.
	 */
	private class UploadMugShotTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (rl_progressBar != null)
				rl_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("token", HalloSP.getToken(AddCardActivity.this));
				jObject.put("cid", strCid);
				jObject.put("img", strCardshead);
				jObject.put("lang", HalloSP.getLang(AddCardActivity.this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return HalloUtil.getPostFromGateway(HalloAPI.GET_UPLOAD,
					jObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (rl_progressBar != null) {
				rl_progressBar.setVisibility(View.GONE);
			}
			if (result != null) {
				try {
					JSONObject jObject = new JSONObject(result);
					if (jObject.getString("Syscode").equals("100")) {
						if (mCardPutTask != null)
							mCardPutTask.cancel(true);
						mCardPutTask = new CardPutTask();
						mCardPutTask.execute();
					} else {
						ToastUtil.showToast(AddCardActivity.this,
								jObject.getString("Sysmsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Keeps what loadPhotoBitmap returns as the image payload for the next save and marks the head
	 * as changed.
	 */
	@Override
	protected void setImage() {
		isChangeHead = true;
		strCardshead = loadPhotoBitmap(iv_photo, getCroppedPhotoPath());
	}

	/**
	 * Moves card strCid into category strCaid, and sets RESULT_OK only on Syscode "100".
	 */
	private class ChangeCategoryTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (rl_progressBar != null) {
				rl_progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			JSONObject outObject = new JSONObject();
			JSONArray arrObject = new JSONArray();
			JSONObject itemObject = new JSONObject();
			try {
				outObject.put("lang", HalloSP.getLang(AddCardActivity.this));
				outObject.put("token", HalloSP.getToken(AddCardActivity.this));
				itemObject.put("caid", strCaid);
				itemObject.put("cid", strCid);
				arrObject.put(itemObject);
				outObject.put("data", arrObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return HalloUtil.getPostFromGateway(HalloAPI.CATEGORY_MOVE,
					outObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (rl_progressBar != null) {
				rl_progressBar.setVisibility(View.GONE);
			}
			try {
				if (result != null
						&& new JSONObject(result).getString("Syscode").equals(
								"100")) {
					setResult(RESULT_OK);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Saves the remark as the note of strCid. On success it sets RESULT_OK, closes the screen and
	 * shows the add or change toast; on failure the screen stays open.
	 */
	private class RemarkTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (rl_progressBar != null) {
				rl_progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("lang", HalloSP.getLang(AddCardActivity.this));
				jObject.put("token", HalloSP.getToken(AddCardActivity.this));
				jObject.put("note", et_remark.getText().toString());
				jObject.put("cid", strCid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return HalloUtil.getPostFromGateway(HalloAPI.PUT_NOTE,
					jObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (rl_progressBar != null) {
				rl_progressBar.setVisibility(View.GONE);
			}
			try {
				if (result != null
						&& new JSONObject(result).getString("Syscode").equals(
								"100")) {
					setResult(RESULT_OK);
					finish();
					if (isEdit) {
						ToastUtil.showToast(AddCardActivity.this,
								getString(R.string.change_ok));
					} else {
						ToastUtil.showToast(AddCardActivity.this,
								getString(R.string.add_ok));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
