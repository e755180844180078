package si.meldalio.selfcare.Helper;

public class Constants {

    // drawer menu of a signed-in user: [0] and [1] stand above the account rows
    public static final String[] PREDEFINED_VALUES_LOGGED_IN = {
            "Razmerja", "Moj Profil",
            "Maks, digitalni svetovalec", "Računi", "Program zvestobe", "Nastavitve zasebnosti", "Prstni odtis",
            "Prodajna mesta", "Kontakti in pomoč", "Obvestila",
            "O aplikaciji", "Ostale aplikacije", "Pošlji report", "Odjava"};

    public static final String[] PREDEFINED_VALUES_LOGGED_OUT = {
            "Prijavi se",
            "Prodajna mesta", "Kontakti in pomoč", "Obvestila",
            "O aplikaciji", "Ostale aplikacije"};

    // labels of the region spinner's rows, by position
    public static final String[] regionsArray = {
            "Trenutno odprta", "Celotna Slovenija", "V bližini", "PO REGIJAH:",
            "Gorenjska", "Goriška", "Jugovzhodna Slovenija", "Koroška", "Obalno-kraška", "Osrednjeslovenska",
            "Podravska", "Pomurska", "Posavska", "Primorsko-notranjska", "Savinjska", "Zasavska"};
}
