package com.prirara.ai.android.models

import android.os.Parcel
import android.os.Parcelable

class ConfigModel : Parcelable {

    var isShowSub: Int = -1  //是否展示订阅


    var discount_coin_count: Int = 8  //折扣价

    var versionCode: Int = -1

    var is_notice = -1
    var use_count = 6  //每日免费次数
    var hires_use_count = 5  //生图每日免费次数
    var delay_times = 6000  //查询任务间隔
    var coins_count = 6  //多久时间内看SHOW_AD_COUNT个广告
    var free_coins_count = 4 //单位时间看广告次数
    var coin_count = 15       //免费得金币
    var coin_music_count = 20     //观看广告得金币
    var is_force = -1
    var is_use_old =
        1002  //是否使用老接口, -1表示可以使用新功能,1表示false,使用老接口V1,0表示忽略,1001表示使用老接口V1,1002使用新接口V2
    var is_show_video2anime =
        -1
    var is_open_nsfw =
        -1
    var is_show_discord =
        101
    var is_show_develop_model = 12
    var report_count = 3    //每日允许反馈图片的个数
    var is_check_gpu = 1001
    var lifetime_coins = 4000  //默认获取得金币数
    var lifetime_show_coins = 1002
    var lifetime_show_widget = 1002
    var lifetime_show_widget_discount = 1002
    var is_need_login_server = 102

    var msg = ""  //什么消息
    var title = ""  //标题

    var is_video_coin_discount = 1002  //图生视频折扣开关
    var discount_video_coin_count = 40   //图生视频折扣价
    var cur_video_coin_count = 60    //图生视频对外价


    /**
     * 动漫风格
     */
    var is_style_video_coin_discount = 1002  //动漫风格折扣开关
    var discount_style_video_coin_count = 120   //动漫风格折扣价
    var cur_style_video_coin_count = 300    //动漫风格对外价


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Only this one marker int is written; none of the fields above travel through the parcel.
        out.writeInt(1)
    }


    /**
     * Named CREATOR so the Parcelable runtime finds it as the static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<ConfigModel> {
        override fun createFromParcel(parcel: Parcel): ConfigModel {
            // Consumes the single int from writeToParcel so the parcel stays aligned; the result
            // always holds the default field values.
            parcel.readInt()
            return ConfigModel()

        }

        override fun newArray(size: Int): Array<ConfigModel?> {
            return arrayOfNulls(size)
        }
    }
}
