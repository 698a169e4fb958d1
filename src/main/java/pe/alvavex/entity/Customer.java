/*
 * Carries five string fields through a Parcel so a Customer can be put in an Intent or Bundle.
 * writeToParcel writes name, phone, email, password and city in that order, and CREATOR rebuilds a
 * new instance through the private constructor, which reads them back in the same order; the
 * public no-argument constructor and the setters fill a fresh one field by field, and any field
 * left unset travels as null.
 */
package pe.alvavex.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A customer's sign-up or profile details; travels between screens as the customer_signup extra.
 */
public class Customer implements Parcelable {
    private String name;
    private String phone;
    private String email;
    private String password;
    private String city;

    public Customer() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private Customer(Parcel source) {
        name = source.readString();
        phone = source.readString();
        email = source.readString();
        password = source.readString();
        city = source.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be written here and read at the same position in the private
        // constructor; a mismatch shifts every later value into the wrong field.
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(city);
    }

    public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel source) {
            return new Customer(source);
        }

        @Override
        public Customer[] newArray(int size) {
            // Gives an array of the requested size full of nulls, which the platform then fills
            // when it reads a typed array.
            return new Customer[size];
        }
    };
}
