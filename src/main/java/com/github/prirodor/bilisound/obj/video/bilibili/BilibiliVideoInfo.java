/*
 * Bilibili implementation of BaseVideoInfo: raw fields keep the site's snake_case naming and have
 * plain getters and setters, while the *Impl overrides translate them to the base class's getters.
 * Counts such as coins, review, play and favorites are kept as strings and parsed to long only
 * when read through the Impl methods. Page entries and stream pointers live in the inner classes
 * list and url, and are exposed through getVideoPagesImpl and getVideoPtrsImpl. The outer class
 * and both inner classes report BILIBILI as their source.
 */
package com.github.prirodor.bilisound.obj.video.bilibili;

import com.github.prirodor.bilisound.client.ApiBox;
import com.github.prirodor.bilisound.obj.video.BaseVideoInfo;
import com.github.prirodor.bilisound.obj.video.BaseVideoPage;
import com.github.prirodor.bilisound.obj.video.BaseVideoPtr;

import java.util.List;

public class BilibiliVideoInfo extends BaseVideoInfo {

    /**
     * Coin count as a decimal string; getCoinCountImpl converts it to a long.
     */
    private String coins;
    private String mid;
    private int allow_download;
    private String title;
    private int allow_feed;
    /**
     * Review count as a string; getReviewCountImpl parses it.
     */
    private String review;
    private String face;
    /**
     * Returned as the cover image URL by getCoverImgUrlImpl.
     */
    private String pic;
    /**
     * Play count as a string; getPlayCountImpl parses it.
     */
    private String play;
    private String description;
    /**
     * Part entries of the inner class list (not java.util lists), returned unchanged as the base
     * class's page list.
     */
    private List<list> list;
    private String credit;
    /**
     * Favorite count as a string; getFavoriteCountImpl parses it.
     */
    private String favorites;
    /**
     * Reported by getPageCountImpl; it is stored separately from list, so nothing here keeps it
     * equal to list.size().
     */
    private int pages;
    /**
     * Inner-class url entries, returned unchanged as the base class's pointer list.
     */
    private List<url> url;
    private int created;
    private String season_episode;
    private String src;
    private int allow_bp;
    /**
     * getTidImpl reports this number, while getTidAliasImpl reports typename as its alias.
     */
    private int tid;
    private String typename;
    /**
     * getCreatedAtImpl returns this string, not the int created field.
     */
    private String created_at;
    private String video_review;
    private String instant_server;
    private String author;
    private int season_id;
    private String sp_title;
    private String tag;
    private int spid;
    private String season_index;

    public void setAllow_feed(int allow_feed) {
        this.allow_feed = allow_feed;
    }

    public int getAllow_feed() {
        return allow_feed;
    }

    public void setSpid(int spid) {
        this.spid = spid;
    }

    public int getSpid() {
        return spid;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPic() {
        return pic;
    }

    public void setSeason_id(int season_id) {
        this.season_id = season_id;
    }

    public int getSeason_id() {
        return season_id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setUrl(List<url> url) {
        this.url = url;
    }

    public List<url> getUrl() {
        return url;
    }

    public void setSp_title(String sp_title) {
        this.sp_title = sp_title;
    }

    public String getSp_title() {
        return sp_title;
    }

    public void setSeason_episode(String season_episode) {
        this.season_episode = season_episode;
    }

    public String getSeason_episode() {
        return season_episode;
    }

    public void setSeason_index(String season_index) {
        this.season_index = season_index;
    }

    public String getSeason_index() {
        return season_index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public String getReview() {
        return review;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public String getCoins() {
        return coins;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getMid() {
        return mid;
    }

    public void setAllow_download(int allow_download) {
        this.allow_download = allow_download;
    }

    public int getAllow_download() {
        return allow_download;
    }

    public void setPlay(String play) {
        this.play = play;
    }

    public String getPlay() {
        return play;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getTid() {
        return tid;
    }

    public void setVideo_review(String video_review) {
        this.video_review = video_review;
    }

    public String getVideo_review() {
        return video_review;
    }

    public void setFavorites(String favorites) {
        this.favorites = favorites;
    }

    public String getFavorites() {
        return favorites;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public int getPages() {
        return pages;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getSrc() {
        return src;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public int getCreated() {
        return created;
    }

    public void setAllow_bp(int allow_bp) {
        this.allow_bp = allow_bp;
    }

    public int getAllow_bp() {
        return allow_bp;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setList(List<list> list) {
        this.list = list;
    }

    public List<list> getList() {
        return list;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getFace() {
        return face;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public String getCredit() {
        return credit;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public String getTypename() {
        return typename;
    }

    public void setInstant_server(String instant_server) {
        this.instant_server = instant_server;
    }

    public String getInstant_server() {
        return instant_server;
    }

    @Override
    public String getCoverImgUrlImpl() {
        return getPic();
    }

    @Override
    public String getTitleImpl() {
        return getTitle();
    }

    @Override
    public String getAuthorImpl() {
        return getAuthor();
    }

    @Override
    public String getDescriptionImpl() {
        return getDescription();
    }

    @Override
    public long getCoinCountImpl() {
        // Long.parseLong throws NumberFormatException when coins is null or not a plain decimal
        // integer; for example "1024" gives 1024.
        return Long.parseLong(getCoins());
    }

    @Override
    public long getReviewCountImpl() {
        // Parsed the same way as coins, so a null or non-numeric review string throws
        // NumberFormatException.
        return Long.parseLong(getReview());
    }

    @Override
    public long getPlayCountImpl() {
        // Parsed the same way, for example "35000" gives 35000; a null or non-numeric value
        // throws.
        return Long.parseLong(getPlay());
    }

    @Override
    public long getFavoriteCountImpl() {
        // Parsed the same way as the other counts, with the same exception on bad input.
        return Long.parseLong(getFavorites());
    }

    @Override
    public int getPageCountImpl() {
        return getPages();
    }

    @Override
    public int getTidImpl() {
        return getTid();
    }

    @Override
    public String getTidAliasImpl() {
        return getTypename();
    }

    @Override
    public String getCreatedAtImpl() {
        return getCreated_at();
    }

    @Override
    public List<? extends BaseVideoPtr> getVideoPtrsImpl() {
        // Returns the very list object held in the url field, so changes through either reference
        // show in both; null if it was never set.
        return getUrl();
    }

    @Override
    public List<? extends BaseVideoPage> getVideoPagesImpl() {
        // Returns the list field itself, with the same sharing and null behaviour as the pointer
        // list.
        return getList();
    }

    @Override
    public ApiBox.SourceSite getSourceSiteImpl() {
        return ApiBox.SourceSite.BILIBILI;
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing BilibiliVideoInfo and
     * must be created through one, for example info.new list().
     */
    public class list extends BaseVideoPage {
        private String vid;
        /**
         * Held as an int and widened to long by getCidImpl, so 12345 becomes 12345L with no change
         * in value.
         */
        private int cid;
        private String part;
        private boolean has_alias;
        /**
         * getVideoSourceImpl reports this as the video source.
         */
        private String type;
        /**
         * getPageIDImpl reports this as the page number.
         */
        private int page;

        public void setVid(String vid) {
            this.vid = vid;
        }

        public String getVid() {
            return vid;
        }

        public void setCid(int cid) {
            this.cid = cid;
        }

        public int getCid() {
            return cid;
        }

        public void setPart(String part) {
            this.part = part;
        }

        public String getPart() {
            return part;
        }

        public void setHas_alias(boolean has_alias) {
            this.has_alias = has_alias;
        }

        public boolean getHas_alias() {
            return has_alias;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getPage() {
            return page;
        }

        @Override
        public String getVidImpl() {
            return getVid();
        }

        @Override
        public long getCidImpl() {
            return getCid();
        }

        @Override
        public String getPartTitleImpl() {
            return getPart();
        }

        @Override
        public String getVideoSourceImpl() {
            return getType();
        }

        @Override
        public int getPageIDImpl() {
            return getPage();
        }

        @Override
        public ApiBox.SourceSite getSourceSiteImpl() {
            return ApiBox.SourceSite.BILIBILI;
        }
    }

    /**
     * Also a non-static inner class, so it needs an enclosing BilibiliVideoInfo instance to be
     * created.
     */
    public class url extends BaseVideoPtr {
        /**
         * This field shares the class's name and hides the outer url list inside this class; the
         * outer field is reachable only as BilibiliVideoInfo.this.url.
         */
        private String url;
        private int page;
        /**
         * Held as an int and widened to long by getCidImpl.
         */
        private int cid;

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getPage() {
            return page;
        }

        public void setCid(int cid) {
            this.cid = cid;
        }

        public int getCid() {
            return cid;
        }

        @Override
        public ApiBox.SourceSite getSourceSiteImpl() {
            return ApiBox.SourceSite.BILIBILI;
        }

        @Override
        public String getUrlImpl() {
            return getUrl();
        }

        @Override
        public int getPageIDImpl() {
            return getPage();
        }

        @Override
        public long getCidImpl() {
            return getCid();
        }
    }
}
