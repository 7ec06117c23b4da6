package roku.remote.controller.tv.cast.iptv

import androidx.room.Dao

/**
 * AppDatabase hands this out; nothing calls a member of it yet.
 */
@Dao
interface IptvDao
