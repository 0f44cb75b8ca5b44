/*
 * Holds a set of integer settings and two strings, each preset with a default, and makes them
 * Parcelable so the object can travel in a Bundle or Intent. writeToParcel packs all thirty
 * integers into one int array, then writes msg and then title. CREATOR reads the array back and
 * assigns each element by a fixed index, then reads the two strings in the same order. The array
 * order in writeToParcel and the index list in createFromParcel must be changed together, or
 * values land in the wrong fields.
 */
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


    /**
     * Returns 0 because no field holds a file descriptor or other special object.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * flags is not consulted; writeIntArray writes the array length before the values, which lets
     * createIntArray size the array on read.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Every field above travels, in the order that createFromParcel reads them back.
        out.writeIntArray(intArrayOf(
            isShowSub, discount_coin_count, versionCode, is_notice, use_count, hires_use_count,
            delay_times, coins_count, free_coins_count, coin_count, coin_music_count, is_force,
            is_use_old, is_show_video2anime, is_open_nsfw, is_show_discord, is_show_develop_model,
            report_count, is_check_gpu, lifetime_coins, lifetime_show_coins, lifetime_show_widget,
            lifetime_show_widget_discount, is_need_login_server, is_video_coin_discount,
            discount_video_coin_count, cur_video_coin_count, is_style_video_coin_discount,
            discount_style_video_coin_count, cur_style_video_coin_count
        ))
        out.writeString(msg)
        out.writeString(title)
    }


    companion object CREATOR : Parcelable.Creator<ConfigModel> {
        override fun createFromParcel(parcel: Parcel): ConfigModel {
            // The !! throws if the parcel holds a null array, which writeToParcel never writes; an
            // array shorter than 30 would instead fail below with an index error.
            val v = parcel.createIntArray()!!
            // The fresh instance starts from the defaults above, but every field is then
            // overwritten from the parcel.
            return ConfigModel().apply {
                isShowSub = v[0]
                discount_coin_count = v[1]
                versionCode = v[2]
                is_notice = v[3]
                use_count = v[4]
                hires_use_count = v[5]
                delay_times = v[6]
                coins_count = v[7]
                free_coins_count = v[8]
                coin_count = v[9]
                coin_music_count = v[10]
                is_force = v[11]
                // Each index is the field's position in the writeToParcel array, counting from 0:
                // is_use_old is the 13th value written, so it is v[12].
                is_use_old = v[12]
                is_show_video2anime = v[13]
                is_open_nsfw = v[14]
                is_show_discord = v[15]
                is_show_develop_model = v[16]
                report_count = v[17]
                is_check_gpu = v[18]
                lifetime_coins = v[19]
                lifetime_show_coins = v[20]
                lifetime_show_widget = v[21]
                lifetime_show_widget_discount = v[22]
                is_need_login_server = v[23]
                is_video_coin_discount = v[24]
                discount_video_coin_count = v[25]
                cur_video_coin_count = v[26]
                is_style_video_coin_discount = v[27]
                discount_style_video_coin_count = v[28]
                cur_style_video_coin_count = v[29]
                // The fallback keeps msg and title non-null if the parcel carries a null string.
                msg = parcel.readString() ?: ""
                title = parcel.readString() ?: ""
            }
        }

        override fun newArray(size: Int): Array<ConfigModel?> {
            return arrayOfNulls(size)
        }
    }
}
