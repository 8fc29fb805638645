/* Stand-in for the HR base platform's role as a role form hands it over: number, name, description. */
package kd.hr.hbp.common.model.perm.op;

public class RoleBean {
    private String number;
    private String name;
    private String description;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "RoleBean{number=" + number + ", name=" + name + "}";
    }
}
