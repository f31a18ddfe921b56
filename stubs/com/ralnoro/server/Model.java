package com.ralnoro.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The server replacement's records (see WeShowServer). Field names are the JSON names the app reads;
 * fields marked @Internal are the server's own bookkeeping and never leave it.
 */
final class Model {
    private Model() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Internal {
    }

    static class User {
        Integer id;
        String username, mobile, phone, wechat, truename, sid, sex, city, location, address, channel, cat1, role;
        Integer points, pointsForInvite, seconds;
        String invitecode;
        Boolean headPhoto;
        BigDecimal balance;
        Boolean iFollow;
        Integer followers;
        String rights, deliverTruename, deliverMobile, deliverAddress;
        Integer bonusToday;
        String bonusDate, studyBook, studyPage;
        @Internal String password;
        @Internal Integer teacherId, invitedBy;
        @Internal Set<Integer> follows = new LinkedHashSet<>();
        @Internal Set<Integer> blocks = new LinkedHashSet<>();
        @Internal Set<Integer> reports = new LinkedHashSet<>();
        @Internal String lastLoginDay;

        boolean hasRight(String right) {
            return rights != null && rights.contains(right);
        }
    }

    static class Music {
        Integer id;
        String name, author, singer, album, genre;
    }

    static class SysValue {
        String type, name, value;
        @Internal String name_en;
    }

    static class Country {
        Integer id;
        String countryName, countryCodeBaidu, countryCodeIso, countryCodePhone, currencySign;
        BigDecimal currencyRound, exchangeRate;
        String hotKeys;
    }

    static class Product {
        Integer id;
        String name, intro, brand, size, service, deliver, buySlogan;
        BigDecimal priceMarket, priceOne, priceTwo, priceThree;
        String clauseOne, clauseTwo, clauseThree, date;
        Boolean online;
        Integer numOfSolds, numOfPhotos;
        @Internal Integer videoId;
    }

    static class Video {
        Integer id;
        User user;
        String address, intro, channel, cat1, cat2;
        Integer counts;
        String date;
        Boolean open, phone, wechat;
        Integer point, bonus;
        BigDecimal prize;
        Boolean selected;
        Integer countsOfMessages, countsOfNewMessages;
        Boolean iLike;
        Integer likes;
        Product product;
        String status, content, media;
        Integer numOfPictures, seconds;
        Music music;
        Boolean speak, scroll;
        String productCode;
        @Internal Integer userId, musicId, productId, hot, calls;
        @Internal Boolean hasResource;
        @Internal Set<Integer> likedBy = new LinkedHashSet<>();
        @Internal Set<Integer> viewedBy = new LinkedHashSet<>();
    }

    static class Message {
        Integer id;
        User sender;
        String status;
        Long replyToId;
        String replyToName, content, picturesAttached;
        Video videoAttached, video;
        Integer supports;
        Boolean iSupport;
        Integer daysPrize;
        BigDecimal winnerPrize, participantPrize, refererPrize;
        String date;
        Boolean newMessage = false;
        @Internal Integer videoId, senderId, videoAttachedId, productId;
        @Internal Set<Integer> supporters = new LinkedHashSet<>();
    }

    static class Order {
        Integer id, buyerId;
        User buyer, seller;
        String name, outTradeNo;
        BigDecimal amount;
        String status, type;
        Integer bizId;
        String date, timeShouldArrive;
        Integer rateScore;
        String rateNote;
        Video video;
        @Internal String payMethod, extra, deliverTo;
    }

    static class Bonus {
        Integer id;
        BigDecimal value;
        String business, note, date;
        @Internal Integer userId;
    }

    static class Person {
        Integer id;
        String educationDegree, schoolMajor;
        Integer workYears;
        String position, special;
        @Internal Integer userId;
    }

    static class Company {
        Integer id;
        String sid, name, address;
        @Internal Integer userId;
    }

    /** The seed file's shape. */
    static class Seed {
        String app_path, app_version, policy;
        List<Country> countries = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<SysValue> sysvalues = new ArrayList<>();
        List<Music> musics = new ArrayList<>();
        List<Product> products = new ArrayList<>();
        List<Video> videos = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
        List<Bonus> bonuses = new ArrayList<>();
        List<Person> persons = new ArrayList<>();
        List<Company> companies = new ArrayList<>();
    }
}
